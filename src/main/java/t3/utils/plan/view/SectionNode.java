package t3.utils.plan.view;

/**
 * A kind of diagram node: the section of one plan stage with its inputs.
 */
public interface SectionNode {
}
