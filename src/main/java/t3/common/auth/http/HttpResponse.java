/*
 * Holds an HTTP reply's status and body text. getJsonBody parses the body again on every call.
 */
package t3.common.auth.http;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Status and body of an HTTP reply.
 */
public class HttpResponse {

	private final int statusCode;
	private final String body;

	public HttpResponse(int statusCode, String body) {
		this.statusCode = statusCode;
		this.body = body;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getBody() {
		return body;
	}

	/**
	 * Throws when the body is not a JSON object, for example a JSON array.
	 */
	public JsonObject getJsonBody() {
		return JsonParser.parseString(body).getAsJsonObject();
	}
}
