/*
 * Runs submitted work on one shared pool of daemon threads and lets callers attach success and
 * failure handlers to the futures it returns.
 */
package t3.utils;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.pmw.tinylog.Logger;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

/**
 * The program's executor for background work, on daemon threads.
 */
public class BackgroundTasks {
  /**
   * A cached pool creates threads on demand and reuses idle ones; because they are daemons,
   * pending work does not keep the program from exiting.
   */
  private static final ListeningExecutorService EXECUTOR = MoreExecutors.listeningDecorator(
      Executors.newCachedThreadPool(new ThreadFactoryBuilder().setDaemon(true).setNameFormat("background-%d").build()));

  public static <T> ListenableFuture<T> submit(Callable<T> task, String description) {
    Logger.debug("Background task: " + description);
    return EXECUTOR.submit(task);
  }

  public static <T> void addCallback(ListenableFuture<T> future, Consumer<? super T> onSuccess,
      Consumer<Throwable> onFailure) {
    // With the direct executor, a handler runs on the thread that completes the future, or at once
    // on the caller's thread if it is already done.
    Futures.addCallback(future, new FutureCallback<T>() {
      @Override
      public void onSuccess(T result) {
        onSuccess.accept(result);
      }

      @Override
      public void onFailure(Throwable t) {
        onFailure.accept(t);
      }
    }, MoreExecutors.directExecutor());
  }
}
