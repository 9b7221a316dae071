package t3.model;

import org.bson.types.ObjectId;

/**
 * A team group that shares saved connections; groups are equal when their ids are.
 */
public class Group {

	private final ObjectId objectId;
	private final String name;

	public Group(ObjectId objectId, String name) {
		this.objectId = objectId;
		this.name = name;
	}

	public ObjectId getObjectId() {
		return objectId;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Group group && objectId.equals(group.objectId);
	}

	@Override
	public int hashCode() {
		return objectId.hashCode();
	}
}
