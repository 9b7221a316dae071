/*
 * For the incremental update path, reads the remote update history through a cursor filtered by
 * the context's filter. Both the before and the after state come from each history entry, and the
 * local collection is never queried. Each entry is logged, added to the change set, and merged
 * into the inbound entries. The Update HistoryRecord and the change log go back to RemoteTaskBase
 * to be committed and recorded.
 */
package app.core.sync.remote;

import com.mongodb.client.MongoCollection;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Set;

import org.bson.Document;

import t3.core.HistoryRecord;
import t3.core.change.ChangeKey;
import t3.core.change.ChangeLog;
import t3.core.change.ChangeSet;
import t3.core.convert.bson.DocumentDiffer;
import t3.core.convert.bson.DocumentPair;
import t3.core.history.RemoteUpdateCursor;
import t3.core.history.entry.RecordAction;
import t3.core.history.entry.updated.UpdateEntry;
import t3.core.history.source.RemoteSource;
import t3.core.request.SyncRequest;
import app.core.sync.SyncContext;
import t3.data.collection.SyncCollectionInfo;
import t3.data.collection.merge.EntryMerger;
import t3.utils.DocumentNode;

public class UpdateRemoteWithContextTask extends RemoteTaskBase {
    public UpdateRemoteWithContextTask(SyncContext context) {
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

        Set inboundEntries = new LinkedHashSet<>();
        EntryMerger entryMerger = new EntryMerger();
        HistoryRecord record = new HistoryRecord(info);
        ChangeSet changeSet = ChangeSet.create();
        ChangeLog changeLog = ChangeLog.create();
        record.setAction(RecordAction.Update);
        // The filter comes from the context, which ChangeSync built with a limit of 100.
        // Try-with-resources closes the cursor on every exit path.
        try (RemoteUpdateCursor cursor = remoteSource.openFilteredUpdateCursor(remoteCollectionName, request, context.getFilter())){
            while (cursor.hasNext()){
                if(Thread.currentThread().isInterrupted()){
                    // Checked once per batch, so a cancel waits for the current batch of up to
                    // 1000 entries to finish.
                    throw new DocumentNode();
                }
                // Every history entry yields a change, even when its document no longer exists
                // locally, because nothing here checks the local collection.
                for (UpdateEntry entry : cursor.nextBatch(1000)){
                    DocumentPair pair = DocumentDiffer.toPair(entry);
                    Document before = pair.before;
                    Document after = pair.after;
                    ChangeKey key = entry.getKey();
                    changeLog.record(key, before, after);
                    changeSet.add(key);
                    inboundEntries.addAll(entryMerger.merge(before, after));
                }
            }

            // The record is completed inside the try, so the cursor closes only after the result
            // has been built.
            record.setChanges(changeSet);
            record.setEntries(new LinkedList<>(inboundEntries));
            return new RemoteResult(record, changeLog);
        }
    }
}
