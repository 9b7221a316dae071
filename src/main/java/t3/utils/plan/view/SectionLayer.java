/*
 * Concrete Layer adding nothing; ExplainFactory.createLayer makes it and ImageLayer casts the root
 * layer to it.
 */
package t3.utils.plan.view;

import t3.utils.explain.visual.Layer;

public class SectionLayer extends Layer {
}
