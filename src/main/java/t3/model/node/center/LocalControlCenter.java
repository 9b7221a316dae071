package t3.model.node.center;

/**
 * The owner of the local root: this machine's connection storage.
 */
public interface LocalControlCenter extends ControlCenter {
}
