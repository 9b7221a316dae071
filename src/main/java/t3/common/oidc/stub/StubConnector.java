package t3.common.oidc.stub;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import t3.common.auth.http.Connector;
import t3.common.auth.http.HttpReply;

/**
 * Connector whose every HTTP method throws an IOException at once, without making a request. Code
 * given this connector fails at each call through the usual I/O error path, so callers need no
 * special case for it. head, get, delete and their header and accept variants all behave the same
 * way and return no reply.
 */
public class StubConnector implements Connector {

	@Override
	public HttpReply head(URI uri) throws IOException {

		throw new IOException("Request intentionally not supported");
	}

	@Override
	public HttpReply get(URI uri) throws IOException {
		throw new IOException("Request intentionally not supported");
	}

	@Override
	public HttpReply getWithHeaders(URI uri, Map<String, String> headers) throws IOException {
		throw new IOException("Request intentionally not supported");
	}
	
	@Override
	public HttpReply getWithAccept(URI uri, String header) throws IOException {
		throw new IOException("Request intentionally not supported");
	}
	
	@Override
	public HttpReply delete(URI uri) throws IOException {
		throw new IOException("Request intentionally not supported");
	}
	
	@Override
	public HttpReply headWithAccept(URI uri, String header) throws IOException {
		throw new IOException("Request intentionally not supported");
	}

	@Override
	public HttpReply deleteWithAccept(URI uri, String header) throws IOException {
		throw new IOException("Request intentionally not supported");
	}
}
