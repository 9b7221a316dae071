/*
 * Wraps java.net.http in a small interface of body-less requests that return status and body as an
 * HttpReply. Every method of the Http implementation goes through send with a method name, a URI
 * and a header map. Request collects headers in insertion order and sends them as a GET through
 * getWithHeaders. Reply bodies are read whole as strings.
 */
package t3.common.auth.http;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.util.LinkedHashMap;
import java.util.Map;

import t3.common.auth.net.HttpClientFactory;

/**
 * Sends plain HTTP requests. {@link #create} gives one over a real client; {@link #uri} starts a
 * GET request to which headers can be added.
 */
public interface Connector {

	HttpReply head(URI uri) throws IOException;

	HttpReply get(URI uri) throws IOException;

	HttpReply getWithHeaders(URI uri, Map<String, String> headers) throws IOException;

	HttpReply getWithAccept(URI uri, String header) throws IOException;

	HttpReply delete(URI uri) throws IOException;

	HttpReply headWithAccept(URI uri, String header) throws IOException;

	HttpReply deleteWithAccept(URI uri, String header) throws IOException;

	static Connector create(HttpClientFactory factory) {
		// The factory makes a new HttpClient on each create call, so connectors share no client.
		return new Http(factory.create());
	}

	default Request uri(URI uri) {
		return new Request(this, uri);
	}

	/**
	 * A GET request being built.
	 */
	class Request {
		private final Connector connector;
		private final URI uri;
		private final Map<String, String> headers = new LinkedHashMap<>();

		Request(Connector connector, URI uri) {
			this.connector = connector;
			this.uri = uri;
		}

		public Request bearerToken(String token) {
			// A second call replaces the earlier Authorization value, because headers is a map
			// keyed by name.
			headers.put("Authorization", "Bearer " + token);
			return this;
		}

		/**
		 * Declared to return HttpResponse, although getWithHeaders gives an HttpReply, which is
		 * its subclass.
		 */
		public HttpResponse execute() throws IOException {
			return connector.getWithHeaders(uri, headers);
		}
	}

	/**
	 * The connector over a java.net.http client.
	 */
	class Http implements Connector {
		private final HttpClient client;

		Http(HttpClient client) {
			this.client = client;
		}

		private HttpReply send(String method, URI uri, Map<String, String> headers) throws IOException {
			// Every method is sent with noBody, so none of these requests carries content.
			HttpRequest.Builder builder = HttpRequest.newBuilder(uri).method(method, HttpRequest.BodyPublishers.noBody());
			headers.forEach(builder::header);
			try {
				java.net.http.HttpResponse<String> reply = client.send(builder.build(),
						java.net.http.HttpResponse.BodyHandlers.ofString());
				// A 4xx or 5xx status comes back as a reply rather than an exception, so callers
				// must check getStatusCode.
				return new HttpReply(reply.statusCode(), reply.body());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException(e);
			}
		}

		@Override
		public HttpReply head(URI uri) throws IOException {
			return send("HEAD", uri, Map.of());
		}

		@Override
		public HttpReply get(URI uri) throws IOException {
			return send("GET", uri, Map.of());
		}

		@Override
		public HttpReply getWithHeaders(URI uri, Map<String, String> headers) throws IOException {
			return send("GET", uri, headers);
		}

		@Override
		public HttpReply getWithAccept(URI uri, String header) throws IOException {
			return send("GET", uri, Map.of("Accept", header));
		}

		@Override
		public HttpReply delete(URI uri) throws IOException {
			return send("DELETE", uri, Map.of());
		}

		@Override
		public HttpReply headWithAccept(URI uri, String header) throws IOException {
			return send("HEAD", uri, Map.of("Accept", header));
		}

		@Override
		public HttpReply deleteWithAccept(URI uri, String header) throws IOException {
			return send("DELETE", uri, Map.of("Accept", header));
		}
	}
}
