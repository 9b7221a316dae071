package t3.common.oidc;

import t3.common.auth.net.HttpClientFactory;
import t3.common.auth.oidc.model.ProviderMetadata;
import t3.common.auth.oidc.result.AuthError;
import t3.common.auth.oidc.result.AuthResult;

/**
 * Gets the tokens of a MongoDB OIDC login: the browser flow on the fixed local callback port, or
 * a refresh at the server's identity provider.
 */
public class Authenticator {

	private final TokenClient client = new TokenClient(new HttpClientFactory());

	public AuthResult authenticate(MongoOidcRequest request) throws Exception {
		try (OidcAuthenticator authenticator = new OidcAuthenticator(client, LocalServerConfig.getInstance())) {
			return authenticator.authenticate(request);
		}
	}

	public AuthResult refresh(String refreshToken, MongoOidcRequest request) throws Exception {
		ProviderMetadata metadata = client.loadMetadata(DiscoveryUrls.toDiscoveryUrl(request.getIssuer()));
		if (metadata.getError() != null) {
			return new AuthResult(new AuthError(metadata.getError().toString()));
		}
		return client.refresh(metadata.getTokenEndpoint(), request.getClientId(), refreshToken);
	}
}
