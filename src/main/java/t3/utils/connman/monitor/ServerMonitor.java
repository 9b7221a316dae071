package t3.utils.connman.monitor;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bson.Document;

import t3.utils.connman.ConnectionInfo;

/**
 * Watches the server of a connection.
 */
public class ServerMonitor {

	/**
	 * Pings the server in the background; hands the reply to status, or the failure to onError.
	 */
	public void checkStatus(ConnectionInfo connection, Consumer<Document> status, Consumer<Throwable> onError) {
		CompletableFuture.supplyAsync(() -> connection.getDatabase("admin").runCommand(new Document("ping", 1)))
				.whenComplete((reply, error) -> {
					if (error != null) {
						onError.accept(error.getCause() != null ? error.getCause() : error);
					} else {
						status.accept(reply);
					}
				});
	}
}
