/*
 * Scans the remote delete history in batches of up to 1000 entries and, for each batch, queries
 * which of those ids still exist in the local collection. Each match is added to the change set,
 * logged with the history document and the local document, and merged into the inbound entries.
 * History entries with no local document are left out. The Delete HistoryRecord and the change log
 * go back to RemoteTaskBase, which commits the log and records the record.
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
import t3.core.convert.bson.HistoryDocumentMapper;
import t3.core.history.RemoteCursor;
import t3.core.history.entry.RecordAction;
import t3.core.history.entry.deleted.HistoryEntry;
import t3.core.history.source.RemoteSource;
import t3.core.request.SyncRequest;
import app.core.sync.SyncContext;
import t3.data.collection.SyncCollectionInfo;
import t3.data.collection.merge.EntryMerger;
import t3.utils.DocumentNode;

public class DeleteRemoteTask extends RemoteTaskBase {
    public DeleteRemoteTask(SyncContext context) {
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
        record.setAction(RecordAction.Delete);

        try (RemoteCursor cursor = remoteSource.openCursor(remoteCollectionName, request)){
            while (cursor.hasNext()){
                // Checked once per batch, so a cancel waits for the current batch of up to 1000
                // entries to finish.
                if(Thread.currentThread().isInterrupted()){
                    throw new DocumentNode();
                }
                // Rebuilt for each batch, so a local document is matched only against history
                // entries from the same batch.
                Map<ChangeKey, Document> deletedMap = new HashMap<>();
                List<Object> batchDeletedIds = new ArrayList<>();
                for (HistoryEntry entry : cursor.nextBatch(1000)) {
                    Document document = HistoryDocumentMapper.toDocument(entry);
                    ChangeKey docKey = ChangeKey.of(document);
                    // If a key repeats within one batch, only the later history document is kept,
                    // while its id appears twice in the $in list.
                    deletedMap.put(docKey, document);
                    batchDeletedIds.add(docKey.getId());
                }
                // A single query per batch by _id; local documents not named in the batch are
                // never read.
                FindIterable<Document> documents = localCollection
                        .find(new Document("_id", new Document("$in", batchDeletedIds)));
                try (MongoCursor<Document> cursor1 = documents.cursor()){
                    while (cursor1.hasNext()) {
                        Document local = cursor1.next();
                        // Removing the entry takes the history document whose key matches the
                        // local document, and the change key is then rebuilt from that history
                        // document.
                        Document remote = deletedMap.remove(ChangeKey.of(local));
                        ChangeKey key = ChangeKey.of(remote);
                        changeSet.add(key);
                        changeLog.record(key, remote, local);
                        inboundEntries.addAll(entryMerger.merge(remote, local));
                    }
                }
            }
        }
        // The change set and inbound entries cover every batch, and they are attached only after
        // the cursor is exhausted.
        record.setChanges(changeSet);
        record.setEntries(new LinkedList<>(inboundEntries));
        return new RemoteResult(record, changeLog);
    }
}
