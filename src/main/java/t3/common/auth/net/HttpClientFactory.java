package t3.common.auth.net;

import java.net.http.HttpClient;
import java.time.Duration;

/**
 * Builds the HTTP clients that talk to the identity provider and the Access Manager.
 */
public class HttpClientFactory {

	public HttpClient create() {
		return HttpClient.newBuilder()
				.connectTimeout(Duration.ofSeconds(30))
				.followRedirects(HttpClient.Redirect.NORMAL)
				.build();
	}
}
