package t3.utils.connectiontree;

import java.util.List;

/**
 * A node that holds a list of children.
 */
public interface ContainerNode {

	List getChildren();
}
