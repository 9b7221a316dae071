package t3.utils.connman.monitor;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bson.Document;

import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.filter.ConnectionFilter;

/**
 * Watches the server of a connection.
 */
public class ServerMonitor implements ConnectionFilter {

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

	/**
	 * As the version filter of code completion: the monitor knows no versions, so every constraint matches.
	 */
	@Override
	public boolean matchesShell(ConnectionFilter constraint) {
		return true;
	}

	@Override
	public boolean matchesServer(ConnectionFilter constraint) {
		return true;
	}
}
