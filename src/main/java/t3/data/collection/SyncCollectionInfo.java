package t3.data.collection;

import com.mongodb.MongoNamespace;

/**
 * The collection a sync compares with its history; its history is looked up under the same namespace.
 */
public class SyncCollectionInfo {

	private final MongoNamespace namespace;
	private final SyncSortOrder sortOrder;

	public SyncCollectionInfo(MongoNamespace namespace, SyncSortOrder sortOrder) {
		this.namespace = namespace;
		this.sortOrder = sortOrder;
	}

	public MongoNamespace getNamespace() {
		return namespace;
	}

	public SyncSortOrder getSortOrder() {
		return sortOrder;
	}
}
