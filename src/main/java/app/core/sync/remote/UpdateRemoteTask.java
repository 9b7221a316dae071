/*
 * Scans the remote update history in batches of up to 1000 entries and, for each batch, fetches
 * the local documents with those ids. For each local match, it diffs the history entry against the
 * local document to rebuild the previous state. It then adds the key to the change set, logs the
 * previous and current documents, and merges both into the inbound entries. History entries whose
 * document is missing locally are skipped. The Update HistoryRecord and the change log go back to
 * RemoteTaskBase.
 */
package app.core.sync.remote;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bson.Document;

import t3.core.HistoryRecord;
import t3.core.change.ChangeKey;
import t3.core.change.ChangeLog;
import t3.core.change.ChangeSet;
import t3.core.convert.bson.DocumentDiffer;
import t3.core.history.RemoteUpdateCursor;
import t3.core.history.entry.RecordAction;
import t3.core.history.entry.updated.UpdateEntry;
import t3.core.history.source.RemoteSource;
import t3.core.request.SyncRequest;
import app.core.sync.SyncContext;
import t3.data.collection.SyncCollectionInfo;
import t3.data.collection.merge.EntryMerger;
import t3.utils.DocumentNode;

public class UpdateRemoteTask extends RemoteTaskBase {
    public UpdateRemoteTask(SyncContext context) {
        super(context);
    }

    @Override
    protected RemoteResult process(
            SyncCollectionInfo info,
            RemoteSource remoteSource,
            String remoteCollectionName,
            SyncRequest request,
            MongoCollection<Document> localCollection
    ) throws Exception {
        // Insertion order is kept while duplicate merged entries are dropped across all batches.
        Set inboundEntries = new LinkedHashSet<>();
        EntryMerger entryMerger = new EntryMerger();
        HistoryRecord record = new HistoryRecord(info);
        ChangeSet changeSet = ChangeSet.create();
        ChangeLog changeLog = ChangeLog.create();
        record.setAction(RecordAction.Update);
        try (RemoteUpdateCursor cursor = remoteSource.openUpdateCursor(remoteCollectionName, request)){
            while (cursor.hasNext()){
                // Checked once per batch, so a cancel waits for the current batch to finish.
                if(Thread.currentThread().isInterrupted()){
                    throw new DocumentNode();
                }
                List<Object> batchModifiedIds = new ArrayList<>();
                // Keyed by the history entry's own key. The lookup below rebuilds a key from the
                // fetched document, so both keys must compare equal for a match.
                Map<ChangeKey, UpdateEntry> modifiedMap = new HashMap<>();
                for (UpdateEntry entry : cursor.nextBatch(1000)){
                    ChangeKey entryKey = entry.getKey();
                    modifiedMap.put(entryKey, entry);
                    batchModifiedIds.add(entryKey.getId());
                }

                // One $in query per batch; a batch of 1000 ids that matches 980 local documents
                // yields 980 changes.
                FindIterable<Document> modifiedLocal = localCollection
                        .find(new Document("_id", new Document("$in", batchModifiedIds)));

                try (MongoCursor<Document> localCursor = modifiedLocal.cursor()){
                    while (localCursor.hasNext()) {
                        Document doc = localCursor.next();
                        UpdateEntry entry = modifiedMap.get(ChangeKey.of(doc));
                        // The local document is taken as the current state, and the diff with the
                        // history entry rebuilds the previous one.
                        Document previous = DocumentDiffer.diff(entry, doc);
                        changeSet.add(ChangeKey.of(doc));
                        // Logged as previous then current, the same order LocalTaskBase reads back
                        // with getPrevious and getCurrent.
                        changeLog.record(ChangeKey.of(doc), previous, doc);
                        inboundEntries.addAll(entryMerger.merge(previous, doc));
                    }
                }
            }
        }
        record.setChanges(changeSet);
        record.setEntries(new LinkedList<>(inboundEntries));
        return new RemoteResult(record, changeLog);
    }
}
