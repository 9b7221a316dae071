package t3.auth;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.EnumSet;
import java.util.Set;

import org.pmw.tinylog.Configuration;
import org.pmw.tinylog.Configurator;
import org.pmw.tinylog.LogEntry;
import org.pmw.tinylog.writers.ConsoleWriter;
import org.pmw.tinylog.writers.LogEntryValue;
import org.pmw.tinylog.writers.Writer;

/**
 * The browser of the tests: opens each authorization URL that the login logs with an HTTP client, which follows
 * the identity provider's redirect to the program's callback.
 */
public class LoggedUrlBrowser implements Writer {

	private static final String PREFIX = "OIDC Authorization URL: ";

	/** How many authorization URLs were opened. */
	public static final java.util.concurrent.atomic.AtomicInteger OPENED = new java.util.concurrent.atomic.AtomicInteger();

	private static boolean installed;

	public static synchronized void install() {
		if (installed) {
			return;
		}
		installed = true;
		Configurator.currentConfig().writer(new ConsoleWriter()).addWriter(new LoggedUrlBrowser()).activate();
	}

	@Override
	public Set<LogEntryValue> getRequiredLogEntryValues() {
		return EnumSet.of(LogEntryValue.MESSAGE);
	}

	@Override
	public void write(LogEntry entry) {
		String message = entry.getMessage();
		if (message != null && message.startsWith(PREFIX)) {
			URI uri = URI.create(message.substring(PREFIX.length()));
			OPENED.incrementAndGet();
			new Thread(() -> {
				try {
					HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build()
							.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.discarding());
				} catch (Exception e) {
					// the callback server may stop before the success page is fetched
				}
			}).start();
		}
	}

	@Override
	public void init(Configuration configuration) {
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
	}
}
