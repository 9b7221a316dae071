package t3.model.node.center;

/**
 * The owner of a root of the resource tree.
 */
public interface ControlCenter {
}
