package t3.data.collection;

import org.bson.Document;

import com.mongodb.MongoNamespace;
import com.mongodb.client.model.Filters;

import t3.data.result.entry.SyncEntry;
import t3.data.result.model.ProcessResult;
import t3.data.result.model.ResultEntry;
import t3.utils.connman.ConnectionInfo;

/**
 * Reads the live document of a history entry and makes the result row.
 */
public class EntryTransformer {

	public EntryTransformer(SyncCollectionInfo info) {
	}

	/** The live document with this _id, or null when there is none. */
	public Document toDocument(Object id, MongoNamespace namespace, ConnectionInfo connection) {
		return connection.getDatabase(namespace.getDatabaseName()).getCollection(namespace.getCollectionName())
				.find(Filters.eq("_id", id)).first();
	}

	public ProcessResult toResult(ResultEntry entry, SyncEntry target, SyncSortOrder order) {
		return new ProcessResult(target, entry);
	}
}
