/*
 * Runs on a SyncThread for syncRange and builds one result per entry in the slice of the context's
 * entries that starts at the offset. An entry whose key is in the context's change log takes its
 * previous and current documents from that log. Any other entry is passed to the subclass's
 * processEntry. The result list reaches context.setResults only after every entry succeeds. A
 * failure or interruption goes to context.fail, and the thread's interrupt flag is then set again.
 */
package app.core.sync.local;

import com.mongodb.MongoInterruptedException;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import t3.core.change.ChangeKey;
import t3.core.change.ChangeLog;
import t3.core.history.source.SourceException;
import app.core.sync.SyncContext;
import t3.data.collection.EntryTransformer;
import t3.data.collection.SyncCollectionInfo;
import t3.data.collection.SyncSortOrder;
import t3.data.result.entry.SyncEntry;
import t3.data.result.model.ProcessResult;
import t3.data.result.model.ResultEntry;
import t3.utils.DocumentNode;

public abstract class LocalTaskBase implements Runnable {
    protected final SyncContext context;

    public LocalTaskBase(final SyncContext context) {
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            List<SyncEntry> sourceEntries = context.getEntries();
            int start = context.getOffset();
            int count = context.getCount();
            SyncCollectionInfo info = context.getCollectionInfo();
            ChangeLog changeLog = context.getChangeLog();
            SyncSortOrder order = info.getSortOrder();
            List<ProcessResult> results = new ArrayList<>();
            // The end is clamped to the list size, so offset 40 with count 20 on 50 entries
            // processes indexes 40 to 49. An offset past the size makes subList throw, and the
            // generic catch handles that.
            for (SyncEntry target : sourceEntries.subList(start, Math.min(start + count, sourceEntries.size()))) {
                // Checked once per entry, so a cancel takes effect before the next entry, not
                // during a lookup already under way.
                if(Thread.currentThread().isInterrupted()){
                    throw new DocumentNode();
                }
                ProcessResult result;
                Object id = target.getId();
                EntryTransformer transformer = new EntryTransformer(info);

                // The key is built from the id alone; entries with equal ids share one change-log
                // slot.
                ChangeKey key = ChangeKey.ofId(id);
                // Entries already present in the change log are answered from it
                if (changeLog.contains(key)) {
                    Document actual = changeLog.getCurrent(key);
                    Document previous = changeLog.getPrevious(key);
                    result = transformer.toResult(
                            new ResultEntry(previous, actual),
                            target,
                            order);
                }
                else {
                    result = processEntry(target, transformer);
                }
                results.add(result);
            }
            context.setResults(results);
        }
        catch (MongoInterruptedException exc){
            Logger.error(exc);
            context.fail(new DocumentNode());
            Thread.currentThread().interrupt();
        }
        catch (Exception e) {
            Logger.error(e);
            this.context.fail(e);
            // Sets the current thread's interrupt flag, which ChangeSync.isRunning reads when this
            // thread is its worker.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Called only for entries the change log does not contain, once per entry, with a fresh
     * transformer for that entry.
     */
    abstract ProcessResult processEntry(SyncEntry target, EntryTransformer transformer) throws SourceException;
}
