/*
 * For the non-incremental update path, rebuilds the previous state of one entry from the remote
 * update history and the current document. It loads the current document through the transformer
 * and fetches the entry's update history by its string id. It then diffs the history against that
 * document or, when there is no current document, takes the before side of the history pair. The
 * pair becomes a ResultEntry, which the transformer turns into the result.
 */
package app.core.sync.local;

import org.bson.Document;

import t3.core.convert.bson.DocumentDiffer;
import t3.core.history.entry.updated.UpdateEntry;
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
import t3.utils.connman.ConnectionInfo;

public class UpdateLocalMissingTask extends LocalTaskBase {
    public UpdateLocalMissingTask(final SyncContext context) {
        super(context);
    }

    @Override
    protected ProcessResult processEntry(SyncEntry target, EntryTransformer transformer) throws SourceException {
        RemoteSource remoteSource = context.getRemoteSource();
        SyncRequest request = context.getRequest();
        SyncCollectionInfo info = context.getCollectionInfo();
        ConnectionInfo connectionInfo = context.getConnection();
        SyncSortOrder order = info.getSortOrder();
        String collectionName = info.getNamespace().getCollectionName();
        Object id = target.getId();
        Document previous, actual;
        actual = transformer.toDocument(id, info.getNamespace(), connectionInfo);
        // A missing history entry throws a RuntimeException. LocalTaskBase.run catches it and
        // fails the whole range, so one missing entry loses every result already built for the
        // slice.
        UpdateEntry entry = remoteSource
                .findUpdateEntry(collectionName, id.toString(), request)
                .orElseThrow(()-> new RuntimeException("No such document with id: " +
                        id + " in Collection History"));

        // Without a current document, the previous state comes from the history entry alone
        if (actual != null)
            previous = DocumentDiffer.diff(entry, actual);
        else {
            // In this branch actual stays null, so the result carries a before state with no after
            // state.
            previous = DocumentDiffer.toPair(entry).before;
        }
        return transformer.toResult(
                new ResultEntry(previous, actual),
                target,
                order);
    }
}
