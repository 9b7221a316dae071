package t3.common.auth.http;

/**
 * The reply a {@link Connector} request gives.
 */
public class HttpReply extends HttpResponse {

	public HttpReply(int statusCode, String body) {
		super(statusCode, body);
	}
}
