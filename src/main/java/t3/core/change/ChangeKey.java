/*
 * Wraps a _id value as a hash key; equals and hashCode follow Objects.equals on the id, so
 * documents with equal _id values, or both lacking one, give equal keys.
 */
package t3.core.change;

import java.util.Objects;

import org.bson.Document;

/**
 * Identifies a changed document by its _id.
 */
public final class ChangeKey {

	private final Object id;

	private ChangeKey(Object id) {
		this.id = id;
	}

	public static ChangeKey of(Document document) {
		return new ChangeKey(document.get("_id"));
	}

	public static ChangeKey ofId(Object id) {
		return new ChangeKey(id);
	}

	public Object getId() {
		return id;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ChangeKey key && Objects.equals(id, key.id);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(id);
	}
}
