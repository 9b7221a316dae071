package t3.data.result.entry;

/**
 * One document of a history, by its _id.
 */
public class SyncEntry {

	private final Object id;

	public SyncEntry(Object id) {
		this.id = id;
	}

	public Object getId() {
		return id;
	}
}
