/*
 * Runs a one-shot Jetty listener for the login redirect. start binds the host of the configured
 * redirect URI on the configured port and sends every request to handle. A request on the redirect
 * path completes resultFuture with the code, state and error parameters. It also redirects the
 * browser to the success or failure page, which this server then serves from classpath resources.
 * Callers wait on getResultFuture and call stop when done.
 */
package t3.common.auth.oidc.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;
import org.pmw.tinylog.Logger;

import t3.common.oidc.CallbackResult;
import t3.common.oidc.RedirectResponses;

/**
 * The local HTTP listener that receives the identity provider's redirect with the authorization
 * code, then shows the login success or failure page.
 */
public class CallbackServer {

	/**
	 * Serialises the use of the fixed callback port, which mongosh's own login also listens on.
	 */
	public static final Semaphore PORT_LOCK = new Semaphore(1);

	private final ServerConfig config;
	private final CompletableFuture<CallbackResult> resultFuture = new CompletableFuture<>();
	/**
	 * Null until start runs; stop checks for this, so it can be called before start.
	 */
	private Server server;

	public CallbackServer(ServerConfig config) {
		this.config = config;
	}

	public void start() throws Exception {
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// Only the host of the redirect URI is used here, and the port comes from getPort. The
		// browser's redirect reaches this server only if the two match.
		connector.setHost(URI.create(config.getRedirectUri()).getHost());
		connector.setPort(config.getPort());
		server.addConnector(connector);
		server.setHandler(new Handler.Abstract() {
			@Override
			public boolean handle(Request request, Response response, Callback callback) throws Exception {
				return CallbackServer.this.handle(request, response, callback);
			}
		});
		// Cleared before the server starts, and only a request on the redirect path sets it again.
		config.setHandled(false);
		server.start();
	}

	private boolean handle(Request request, Response response, Callback callback) throws Exception {
		String path = Request.getPathInContext(request);
		if (path.equals(config.getRedirectPath())) {
			Fields params = Request.extractQueryParameters(request);
			CallbackResult result = CallbackResult.empty()
					.withCode(params.getValue("code"))
					.withState(params.getValue("state"))
					.withError(params.getValue("error"))
					.withErrorDescription(params.getValue("error_description"));
			config.setHandled(true);
			// complete takes only the first redirect. A repeated callback still sets handled and
			// gets a page, but it does not change the result.
			resultFuture.complete(result);
			// A blank or missing error parameter counts as success, so a redirect with neither a
			// code nor an error still goes to the success page.
			String page = StringUtils.isBlank(result.getError()) ? config.getSuccessPath() : config.getFailurePath();
			RedirectResponses.sendRedirect(response, callback, config.getBaseUrl() + page);
			return true;
		}
		// The success and failure paths map to the configured resource names, which are read again
		// on every request. Any other path gets a 404.
		String resource = path.equals(config.getSuccessPath()) ? config.getSuccessPage()
				: path.equals(config.getFailurePath()) ? config.getFailurePage() : null;
		if (resource == null) {
			Response.writeError(request, response, callback, HttpStatus.NOT_FOUND_404);
			return true;
		}
		try {
			RedirectResponses.sendHtml(response, callback, readResource(resource));
		} catch (IOException e) {
			Logger.error(e);
			RedirectResponses.sendServerError(response, callback, "<html><body>" + e.getMessage() + "</body></html>");
		}
		return true;
	}

	private static String readResource(String name) throws IOException {
		try (InputStream in = CallbackServer.class.getClassLoader().getResourceAsStream(name)) {
			if (in == null) {
				throw new IOException("Missing resource " + name);
			}
			// Resources are decoded as UTF-8.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public String getRedirectUri() {
		return config.getRedirectUri();
	}

	public int getTimeoutMinutes() {
		return config.getTimeoutMinutes();
	}

	public CompletableFuture<CallbackResult> getResultFuture() {
		return resultFuture;
	}

	public void stop(long timeout, TimeUnit unit) {
		if (server == null) {
			return;
		}
		try {
			// The stop timeout limits how long Jetty waits for open requests. Any error while
			// stopping is only logged and never rethrown.
			server.setStopTimeout(unit.toMillis(timeout));
			server.stop();
		} catch (Exception e) {
			Logger.error(e);
		}
	}
}
