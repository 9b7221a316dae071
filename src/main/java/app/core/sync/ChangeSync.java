/*
 * Starts background sync work for one collection and returns a future that the started task
 * receives through its context. The constructor stores a context carrying a RemoteSource built
 * from the context's connection and database name. Each sync call derives a per-call context
 * holding a new future, picks a task from the action and the incremental flag, and runs it on a
 * SyncThread. syncRange handles a slice of given entries with local tasks, and syncAll scans the
 * history with remote tasks. Only the most recently started worker is tracked, so cancel,
 * isRunning and isDone act on that one.
 */
package app.core.sync;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.pmw.tinylog.Logger;

import t3.core.history.connection.mongo.RemoteConnectionFactory;
import t3.core.history.source.RemoteSource;
import t3.core.history.source.SourceException;
import t3.core.request.SyncAction;
import app.core.sync.local.DeleteLocalTask;
import app.core.sync.local.LocalTaskBase;
import app.core.sync.local.UpdateLocalMissingTask;
import app.core.sync.local.UpdateLocalTask;
import app.core.sync.remote.DeleteRemoteTask;
import app.core.sync.remote.RemoteTaskBase;
import app.core.sync.remote.UpdateRemoteTask;
import app.core.sync.remote.UpdateRemoteWithContextTask;
import t3.data.result.entry.SyncEntry;
import t3.utils.SyncThread;
import t3.utils.connman.ConnectionInfo;

public class ChangeSync {
    private final SyncContext context;
    /**
     * Overwritten by each sync call, so an earlier thread keeps running but can no longer be
     * cancelled or checked through this object.
     */
    private SyncThread worker;

    public ChangeSync(final SyncContext context) throws SourceException {
        ConnectionInfo connectionInfo = context.getConnection();
        String databaseName = context.getCollectionInfo().getNamespace().getDatabaseName();
        // The field holds the context returned by withSource, so every task built from it sees
        // this RemoteSource.
        this.context = context.withSource(new RemoteSource(
                new RemoteConnectionFactory(connectionInfo, databaseName)
        ));
    }

    public CompletableFuture syncRange(final int offset, final int count, final List<SyncEntry> entries) {
        CompletableFuture future = new CompletableFuture<>();
        // Offset, count, entries and future reach the local task only through this context;
        // LocalTaskBase reads offset and count to slice the entries.
        SyncContext ctx = context.withStart(offset).withCount(count).withEntries(entries).withFuture(future);

        SyncAction action = ctx.getAction();
        boolean incremental = ctx.isIncremental();
        LocalTaskBase localTask;
        try {
            // Delete goes to DeleteLocalTask. Incremental Update goes to UpdateLocalTask, which
            // reads both sides from history, and otherwise to UpdateLocalMissingTask, which
            // compares history with the current document. Any other action throws inside the try.
            if(action == SyncAction.Delete){
                localTask = new DeleteLocalTask(ctx);
            }
            else if(action == SyncAction.Update){
                if(incremental) localTask = new UpdateLocalTask(ctx);
                else            localTask = new UpdateLocalMissingTask(ctx);
            }
            else throw new RuntimeException("Not supported action type: " + action);

            this.worker = new SyncThread(
                    localTask,
                    LocalTaskBase.class.getSimpleName()
            );
            this.worker.start();
        }
        catch (Exception exc){
            Logger.error(exc);
            future.completeExceptionally(exc);
        }
        return future;
    }

    public CompletableFuture syncAll()  {
        CompletableFuture future = new CompletableFuture<>();
        SyncContext ctx = context.withFuture(future);
        SyncAction action = ctx.getAction();
        boolean incremental = ctx.isIncremental();

        RemoteTaskBase remoteTask;
        if(action == SyncAction.Delete){
            remoteTask = new DeleteRemoteTask(ctx);
        }
        else if(action == SyncAction.Update){
            // Incremental updates use the filtered-cursor task, with a limit of 100 placed on its
            // context.
            if(incremental) remoteTask = new UpdateRemoteWithContextTask(ctx.withLimit(100));
            else            remoteTask = new UpdateRemoteTask(ctx);
        }
        else throw new RuntimeException("Not supported action type: " + action);

        this.worker = new SyncThread(
                remoteTask,
                RemoteTaskBase.class.getSimpleName()
        );
        this.worker.start();
        return future;
    }

    public boolean isDone(){
        return !isRunning();
    }

    public void cancel() {
        // Does nothing before the first sync call; otherwise it only sets the interrupt flag,
        // which the tasks check between entries or batches.
        if (this.worker != null){
            this.worker.interrupt();
        }
    }

    public boolean isRunning() {
        // A worker that has been interrupted counts as not running even while its thread is still
        // alive, so isDone can turn true before the task finishes unwinding.
        return this.worker != null && this.worker.isAlive() && !this.worker.isInterrupted();
    }
}
