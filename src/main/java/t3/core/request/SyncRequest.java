package t3.core.request;

/**
 * How the history is read: at most {@code limit} entries (0 for all).
 */
public class SyncRequest {

	private final int limit;

	public SyncRequest(int limit) {
		this.limit = limit;
	}

	public int getLimit() {
		return limit;
	}
}
