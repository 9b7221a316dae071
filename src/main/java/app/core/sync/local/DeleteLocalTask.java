/*
 * For the delete action, builds the before and after pair for one entry that the change log could
 * not answer. The after side is what the transformer produces for the id from the collection
 * namespace and connection. The before side is the history entry fetched from the remote source.
 * Both go into a ResultEntry, which the transformer turns into the result using the collection's
 * sort order. Lookup failures surface as SourceException, which LocalTaskBase.run catches and
 * reports through the context.
 */
package app.core.sync.local;

import org.bson.Document;

import t3.core.convert.bson.HistoryDocumentMapper;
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

public class DeleteLocalTask extends LocalTaskBase {
    public DeleteLocalTask(final SyncContext context) {
        super(context);
    }

    @Override
    protected ProcessResult processEntry(SyncEntry target, EntryTransformer transformer) throws SourceException {
        RemoteSource remoteSource = context.getRemoteSource();
        SyncRequest request = context.getRequest();
        SyncCollectionInfo info = context.getCollectionInfo();

        SyncSortOrder order = info.getSortOrder();
        final ConnectionInfo connectionInfo = context.getConnection();
        String collectionName = info.getNamespace().getCollectionName();
        Object id = target.getId();
        Document actual = transformer.toDocument(id, info.getNamespace(), connectionInfo);

        // The history lookup takes the id's string form, so ids are matched by toString rather
        // than by their BSON type.
        Document previous = findHistory(id.toString(), request, collectionName, remoteSource);
        return transformer.toResult(
                new ResultEntry(previous, actual),
                target,
                order);
    }

    protected Document findHistory(
            final String id,
            final SyncRequest request,
            final String collectionName,
            final RemoteSource remoteSource) throws SourceException {
        // A missing history entry becomes a RuntimeException with the id in its message. The catch
        // wraps that, and any other error, in SourceException, so callers see one exception type.
        try {
            return HistoryDocumentMapper.toDocument(remoteSource
                    .findHistoryEntry(collectionName, id, request)
                    .orElseThrow(()-> new RuntimeException("No such document with id: " +
                            id + " in Collection History")));
        } catch (Exception e) {
            throw new SourceException(e);
        }
    }
}
