/*
 * Runs on a SyncThread for syncAll. It opens the local collection and a new RemoteSource from the
 * context's connection and namespace, then lets the subclass process the history. Afterwards it
 * commits the returned change log and records the history record on what commit returns. Errors
 * are reported through context.fail, and the thread's interrupt flag is then set again.
 */
package app.core.sync.remote;

import com.mongodb.MongoInterruptedException;
import com.mongodb.client.MongoCollection;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import t3.core.HistoryRecord;
import t3.core.change.ChangeLog;
import t3.core.history.connection.mongo.RemoteConnectionFactory;
import t3.core.history.source.RemoteSource;
import t3.core.request.SyncRequest;
import app.core.sync.SyncContext;
import t3.data.collection.SyncCollectionInfo;
import t3.utils.DocumentNode;
import t3.utils.connman.ConnectionInfo;

public abstract class RemoteTaskBase implements Runnable {
    protected final SyncContext context;

    public RemoteTaskBase(final SyncContext context) {
        this.context = context;
    }

    @Override
    public final void run() {
        try {
            ConnectionInfo source = this.context.getConnection();
            SyncRequest request = this.context.getRequest();
            SyncCollectionInfo info = this.context.getCollectionInfo();
            String localDatabase = info.getNamespace().getDatabaseName();

            String remoteCollectionName = info.getNamespace().getCollectionName();
            // The local collection sits in the namespace's database under the same collection name
            // used to query the remote history.
            MongoCollection<Document> localCollection = source
                    .getDatabase(localDatabase).getCollection(remoteCollectionName);

            // A new RemoteSource is created for each run; it is separate from the one ChangeSync
            // placed in the context.
            RemoteSource remoteSource = new RemoteSource(new RemoteConnectionFactory(source, localDatabase));

            RemoteResult result = process(
                    info,
                    remoteSource,
                    remoteCollectionName,
                    request,
                    localCollection
            );
            HistoryRecord inboundEntry = result.inbound;
            ChangeLog outboundChangeLog = result.outbound;

            // Commit happens before record, and only after process has consumed every batch. A
            // failure partway through the scan commits nothing.
            this.context.commit(outboundChangeLog).record(inboundEntry);
        }
        catch (InterruptedException | MongoInterruptedException exc){
            Logger.error(exc);
            context.fail(new DocumentNode());
            Thread.currentThread().interrupt();
        }
        catch (Exception exc){
            Logger.error(exc);
            context.fail(exc);
            Thread.currentThread().interrupt();
        }
    }

    abstract RemoteResult process(
            SyncCollectionInfo info,
            RemoteSource remoteSource,
            String remoteCollectionName,
            SyncRequest request,
            MongoCollection<Document> localCollection
    ) throws Exception;
}
