package t3.common.oidc;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import com.mongodb.MongoClientException;
import com.mongodb.MongoCredential;
import com.mongodb.MongoCredential.OidcCallbackContext;
import com.mongodb.MongoCredential.OidcCallbackResult;

import t3.common.auth.oidc.server.CallbackServer;
import t3.utils.connman.ConnectionOptions;

/**
 * The MongoDB driver's human OIDC callback for one connection: a refresh when the driver holds a
 * refresh token, else the cached tokens while they are valid, else the browser login.
 */
public class MongoOidcCallback implements MongoCredential.OidcCallback {

	private final ConnectionOptions options;
	private final boolean nonceRequired;

	public MongoOidcCallback(ConnectionOptions options, boolean nonceRequired) {
		this.options = options;
		this.nonceRequired = nonceRequired;
	}

	/**
	 * The credential of an OIDC connection; the user name may be null.
	 */
	public static MongoCredential credential(String userName, ConnectionOptions options, boolean nonceRequired) {
		return MongoCredential.createOidcCredential(userName)
				.withMechanismProperty(MongoCredential.OIDC_HUMAN_CALLBACK_KEY, new MongoOidcCallback(options, nonceRequired));
	}

	@Override
	public OidcCallbackResult onRequest(OidcCallbackContext context) {
		MongoOidcRequest request = new MongoOidcRequest(context).withNonceRequired(nonceRequired)
				.withConnectionId(options.getId().toString());
		TokenResult tokens;
		try {
			if (!CallbackServer.PORT_LOCK.tryAcquire(1, TimeUnit.MINUTES)) {
				throw new MongoClientException("The OIDC callback port " + LocalServerConfig.getInstance().getPort() + " is in use");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new MongoClientException("OIDC login interrupted", e);
		}
		try {
			tokens = new TokenManager().resolveTokens(request, TokenCache.getInstance().get(options));
		} finally {
			CallbackServer.PORT_LOCK.release();
		}
		if (tokens.isError()) {
			throw new MongoClientException("OIDC login failed: " + tokens.getError());
		}
		TokenCache.getInstance().put(options, tokens);
		return new OidcCallbackResult(tokens.getAccessToken(), Duration.ofSeconds(tokens.getExpiresIn()), tokens.getRefreshToken());
	}
}
