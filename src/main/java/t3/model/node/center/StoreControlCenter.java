package t3.model.node.center;

/**
 * The owner of a connection store root, such as a git store.
 */
public interface StoreControlCenter extends ControlCenter {
}
