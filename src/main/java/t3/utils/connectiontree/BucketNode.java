package t3.utils.connectiontree;

import t3.utils.connectiontree.groups.GroupNode;

/**
 * A GridFS bucket: the pair NAME.files and NAME.chunks.
 */
public class BucketNode extends ChildNode {

	public BucketNode(String name, GroupNode parent) {
		super(name, parent);
	}
}
