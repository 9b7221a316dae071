/*
 * For the incremental update path, answers one entry purely from the remote update history. The
 * history entry is split into a before and after pair, and both go into the ResultEntry. Unlike
 * UpdateLocalMissingTask, it never reads the current collection, so the after side is the state
 * the history recorded, not the live document.
 */
package app.core.sync.local;

import org.bson.Document;

import t3.core.convert.bson.DocumentDiffer;
import t3.core.convert.bson.DocumentPair;
import t3.core.history.source.RemoteSource;
import t3.core.history.source.SourceException;
import t3.core.request.SyncRequest;
import app.core.sync.SyncContext;
import t3.data.collection.EntryTransformer;
import t3.data.collection.SyncCollectionInfo;
import t3.data.collection.SyncSortOrder;
import t3.data.result.entry.SyncEntry;
import t3.data.result.model.ProcessResult;
import t3.data.result.model.ResultEntry;

public class UpdateLocalTask extends LocalTaskBase {
    public UpdateLocalTask(final SyncContext context) {
        super(context);
    }

    @Override
    protected ProcessResult processEntry(SyncEntry target, EntryTransformer transformer) throws SourceException {
        RemoteSource remoteSource = context.getRemoteSource();
        SyncRequest request = context.getRequest();
        SyncCollectionInfo info = context.getCollectionInfo();
        SyncSortOrder order = info.getSortOrder();
        String collectionName = info.getNamespace().getCollectionName();
        Object id = target.getId();
        Document previous;
        // The lookup uses the id's string form. A missing entry throws a RuntimeException, which
        // reaches the generic catch in LocalTaskBase.run and fails the whole range.
        DocumentPair pair = DocumentDiffer.toPair(remoteSource
                .findUpdateEntry(collectionName, id.toString(), request)
                .orElseThrow(()-> new RuntimeException("No such document with id: " +
                        id + " in Collection History")));

        Document actual = pair.after;
        previous = pair.before;
        return transformer.toResult(
                new ResultEntry(previous, actual),
                target,
                order);
    }
}
