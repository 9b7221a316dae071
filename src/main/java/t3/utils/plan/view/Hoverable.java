package t3.utils.plan.view;

/**
 * Marks the diagram nodes that get the hover highlight.
 */
public interface Hoverable {
}
