/*
 * Stores and reads Collection History entries through the driver. The record methods insert
 * entries built by entry, listEntries folds the entries of one action into one row per document
 * _id, the cursor methods stream entries of one action in batches, and the find methods fetch the
 * newest entry for one key. All reads and writes go to the collection that history picks. Order
 * comes from sorting on each entry's own _id, which the driver assigns on insert because entry
 * sets none.
 */
package t3.core.history.source;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.bson.Document;
import org.bson.conversions.Bson;

import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import t3.core.change.ChangeKey;
import t3.core.history.RemoteCursor;
import t3.core.history.RemoteUpdateCursor;
import t3.core.history.connection.mongo.RemoteConnectionFactory;
import t3.core.history.entry.RecordAction;
import t3.core.history.entry.deleted.HistoryEntry;
import t3.core.history.entry.updated.UpdateEntry;
import t3.core.request.SyncRequest;
import t3.data.collection.SyncSortOrder;
import t3.data.result.entry.SyncEntry;
import t3.utils.connectiontree.groups.HistoriesFolder;

/**
 * Writes and reads the Collection History of a database's collections. The history of NAME is the collection
 * NAME{@value HistoriesFolder#SUFFIX} of the same database, one entry a change, in the order recorded:
 * {@code {action: "Delete" | "Update", key: <_id as text>, document: <state before>, after: <state after, updates>}}.
 */
public class RemoteSource {

	private static final String ACTION = "action", KEY = "key", DOCUMENT = "document", AFTER = "after";

	/**
	 * Resolved once at construction; every method works on this database.
	 */
	private final MongoDatabase database;

	public RemoteSource(RemoteConnectionFactory factory) {
		this.database = factory.getDatabase();
	}

	private MongoCollection<Document> history(String collection) {
		return database.getCollection(collection + HistoriesFolder.SUFFIX);
	}

	/** Records documents deleted from the collection. */
	public void recordDeleted(String collection, List<Document> documents) {
		// The driver's insertMany rejects an empty list, so this guard lets an empty delete write
		// nothing instead of failing.
		if (!documents.isEmpty()) {
			history(collection).insertMany(documents.stream().map(document -> entry(RecordAction.Delete, document)).toList());
		}
	}

	/** Records an update of a document of the collection. */
	public void recordUpdated(String collection, Document before, Document after) {
		// An update entry is the delete layout plus the after field, so both actions share key and
		// document.
		history(collection).insertOne(entry(RecordAction.Update, before).append(AFTER, after));
	}

	private static Document entry(RecordAction action, Document before) {
		// The key is the _id's text, so lookups must pass String.valueOf of the id: an ObjectId is
		// stored as its hex string, and a missing _id as the text null.
		return new Document(ACTION, action.name()).append(KEY, String.valueOf(before.get("_id"))).append(DOCUMENT, before);
	}

	/** The distinct documents of the entries of one action, by _id. */
	public List<SyncEntry> listEntries(String collection, RecordAction action, SyncSortOrder order) {
		Map<ChangeKey, SyncEntry> entries = new LinkedHashMap<>();
		for (Document entry : history(collection).find(Filters.eq(ACTION, action.name()))
				.sort(order == SyncSortOrder.NEWEST_FIRST ? Sorts.descending("_id") : Sorts.ascending("_id"))
				.projection(new Document(DOCUMENT + "._id", 1))) {
			Object id = entry.get(DOCUMENT, Document.class).get("_id");
			// putIfAbsent keeps the first entry met per _id, so with NEWEST_FIRST a document
			// updated three times appears once, at the place of its newest entry.
			entries.putIfAbsent(ChangeKey.ofId(id), new SyncEntry(id));
		}
		return new ArrayList<>(entries.values());
	}

	public RemoteCursor openCursor(String collection, SyncRequest request) {
		MongoCursor<Document> cursor = find(collection, request, Filters.eq(ACTION, RecordAction.Delete.name()));
		return new RemoteCursor() {
			@Override
			public boolean hasNext() {
				return cursor.hasNext();
			}

			@Override
			public List<HistoryEntry> nextBatch(int max) {
				return next(cursor, max, RemoteSource::toHistoryEntry);
			}

			@Override
			public void close() {
				cursor.close();
			}
		};
	}

	public RemoteUpdateCursor openUpdateCursor(String collection, SyncRequest request) {
		// An empty filter adds no condition, so this reads every update entry within the limit.
		return openFilteredUpdateCursor(collection, request, new Document());
	}

	/** The update entries that also match the filter. */
	public RemoteUpdateCursor openFilteredUpdateCursor(String collection, SyncRequest request, Bson filter) {
		MongoCursor<Document> cursor = find(collection, request, Filters.and(Filters.eq(ACTION, RecordAction.Update.name()), filter));
		return new RemoteUpdateCursor() {
			@Override
			public boolean hasNext() {
				return cursor.hasNext();
			}

			@Override
			public List<UpdateEntry> nextBatch(int max) {
				return next(cursor, max, RemoteSource::toUpdateEntry);
			}

			@Override
			public void close() {
				cursor.close();
			}
		};
	}

	/** The latest deleted state of the document whose _id has this text. */
	public Optional<HistoryEntry> findHistoryEntry(String collection, String id, SyncRequest request) {
		return latest(collection, RecordAction.Delete, id).map(RemoteSource::toHistoryEntry);
	}

	/** The latest update of the document whose _id has this text. */
	public Optional<UpdateEntry> findUpdateEntry(String collection, String id, SyncRequest request) {
		return latest(collection, RecordAction.Update, id).map(RemoteSource::toUpdateEntry);
	}

	private Optional<Document> latest(String collection, RecordAction action, String id) {
		// Sorting descending on _id and taking first picks the most recent entry; no match gives
		// an empty Optional.
		return Optional.ofNullable(history(collection).find(Filters.and(Filters.eq(ACTION, action.name()), Filters.eq(KEY, id)))
				.sort(Sorts.descending("_id")).first());
	}

	private MongoCursor<Document> find(String collection, SyncRequest request, Bson filter) {
		// The cursors always read oldest first; the driver treats limit 0 as no limit, which
		// matches SyncRequest.
		return history(collection).find(filter).sort(Sorts.ascending("_id")).limit(request.getLimit()).cursor();
	}

	private static <T> List<T> next(MongoCursor<Document> cursor, int max, Function<Document, T> mapper) {
		List<T> batch = new ArrayList<>();
		// A batch shorter than max means the cursor ran out; a max of 0 or less returns an empty
		// list without advancing.
		while (batch.size() < max && cursor.hasNext()) {
			batch.add(mapper.apply(cursor.next()));
		}
		return batch;
	}

	private static HistoryEntry toHistoryEntry(Document entry) {
		return new HistoryEntry(entry.get(DOCUMENT, Document.class));
	}

	private static UpdateEntry toUpdateEntry(Document entry) {
		return new UpdateEntry(entry.get(DOCUMENT, Document.class), entry.get(AFTER, Document.class));
	}
}
