package t3.common.oidc;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.utils.URIBuilder;
import org.apache.logging.log4j.util.Strings;
import org.eclipse.swt.program.Program;
import org.pmw.tinylog.Logger;

import t3.common.auth.oidc.model.ProviderMetadata;
import t3.common.auth.oidc.result.AuthError;
import t3.common.auth.oidc.result.AuthResult;
import t3.common.auth.oidc.server.CallbackServer;
import t3.common.auth.oidc.server.ServerConfig;
import t3.common.auth.pkce.Pkce;

/**
 * OIDC authentication engine. Starts a local server, waits for the redirect, runs the PKCE auth code flow, and then
 * makes a token request to get the ID token.
 */
public class OidcAuthenticator extends AuthFlowBase implements AutoCloseable {

	private final CallbackServer callbackServer;
	private final TokenClient client;
	private final NonceValidator nonceValidator;

	public OidcAuthenticator(TokenClient client, ServerConfig config) {
		this.client = client;
		this.callbackServer = new CallbackServer(config);
		this.nonceValidator = new NonceValidator();
	}

	/**
	 * Runs one complete sign-in. It fetches the discovery metadata, starts the callback server and
	 * opens the authorization URL in the system browser. It then blocks until the redirect arrives
	 * or the timeout passes, checks error and state, and swaps the code plus PKCE verifier for
	 * tokens. Metadata errors, an unsupported nonce, IdP errors, a state mismatch and a failed
	 * nonce check each return an AuthResult holding an AuthError instead of throwing.
	 */
	public AuthResult authenticate(OidcRequest request) throws Exception {

		// get the ID provider metadata from the discovery URL
		ProviderMetadata metadata = fetchMetadata(request);
		if (metadata.getError() != null) {
			return new AuthResult(new AuthError(metadata.getError().toString()));
		}

		List scopes = request.getRequestScopes();
		Logger.info("OIDC additional request scopes: " + scopes);
		String scope = buildScope(scopes, metadata);

		// Starts the server before the URL is built, because the redirect URI comes from the
		// running server.
		callbackServer.start();
		final String redirectUri = callbackServer.getRedirectUri();

		// The random state is sent out now and must come back unchanged in the redirect.
		final String state = generateRandomString();

		// The challenge goes in the authorization URL. The matching verifier from the same Pkce
		// object is sent only in the token request.
		Pkce pkce = Pkce.create();
		final String codeChallenge = pkce.getCodeChallenge();

		final String clientId = request.getClientId();
		final String authEndpoint = metadata.getAuthorizationEndpoint();
		URIBuilder uriBuilder = new URIBuilder(authEndpoint)
				.addParameter("client_id", clientId)
				.addParameter("scope", scope)
				.addParameter("response_type", "code")
				.addParameter("redirect_uri", redirectUri)
				.addParameter("state", state)
				.addParameter("code_challenge", codeChallenge)
				.addParameter("code_challenge_method", "S256");

		// the nonce is later checked against the one in the returned ID token
		final String nonce = generateRandomString();
		// A nonce is always generated, but it is sent only when required, and only if the
		// provider's metadata says it supports nonces.
		if (request.isNonceRequired()) {
			if (!nonceValidator.supportsNonce(metadata)) {
				return new AuthResult(new AuthError("The requested nonce parameter is not supported by the Identity Provider"));
			}
			uriBuilder.addParameter("nonce", nonce);
		}

		// construct the url from the components..
		String authorizationUrl = uriBuilder.toString();
		Logger.info("OIDC Authorization URL: " + authorizationUrl);

		// open the url with the system's default program..
		Program.launch(authorizationUrl);

		// wait for IdP response..
		final CallbackResult callbackResult = awaitCallback();

		// An error reported by the IdP, or the timeout result, is returned with its description on
		// the next line. When there is no description, that line reads "null".
		if (!Strings.isBlank(callbackResult.getError())) {
			return new AuthResult(new AuthError(callbackResult.getError() + "\n" + callbackResult.getErrorDescription()));
		}

		final String returnedState = callbackResult.getState();
		// Compared against the state sent out. A null or different value is rejected before the
		// code is used.
		if (!state.equals(returnedState)) {
			Logger.error("'request state' = [" + state + "] 'response state' from  the IDP = [" + returnedState + "]");
			return new AuthResult(new AuthError("Invalid state"));
		}

		// continue with the code flow: build the token request
		final String code = callbackResult.getCode();
		final String tokenEndpoint = metadata.getTokenEndpoint();
		final String codeVerifier = pkce.getCodeVerifier();

		TokenRequest tokensRequest = new TokenRequest();
		tokensRequest.setClientId(clientId);
		tokensRequest.setScope(scope);
		tokensRequest.setRedirectUri(redirectUri);
		tokensRequest.setCode(code);
		tokensRequest.setTokenEndpoint(tokenEndpoint);
		tokensRequest.setCodeVerifier(codeVerifier);

		// exchange the auth code for tokens from the IdP
		final AuthResult authResult = client.requestTokens(tokensRequest);

		// Only requested nonces are checked, against the ID token that came back from the
		// exchange.
		if (request.isNonceRequired() && !nonceValidator.verifyNonce(authResult.getIdToken(), nonce)) {
			return new AuthResult(new AuthError("Nonce validation failed"));
		}

		return authResult;
	}

	/**
	 * Waits for the redirect result. If none arrives, the future completes with an error result.
	 * For example, 5 minutes becomes 300000 ms. get() blocks the calling thread until one of the
	 * two happens.
	 */
	private CallbackResult awaitCallback() throws InterruptedException, ExecutionException {
		final CallbackResult timeoutResult = CallbackResult.empty()
				.withError("Response from the IDP timed out.");
		final long millis = Duration.ofMinutes(callbackServer.getTimeoutMinutes()).toMillis();

		return callbackServer.getResultFuture()
				.completeOnTimeout(timeoutResult, millis, TimeUnit.MILLISECONDS).get();
	}


	/**
	 * The issuer becomes its discovery URL: a trailing slash is removed, then the well-known
	 * configuration path is added.
	 */
	private ProviderMetadata fetchMetadata(OidcRequest request) {
		// construct the URL.
		final String discoveryUrl = DiscoveryUrls.toDiscoveryUrl(request.getIssuer());
		return client.loadMetadata(discoveryUrl);
	}

	/**
	 * Stops the server with a ten-second grace period.
	 */
	@Override
	public void close() {
		callbackServer.stop(10, TimeUnit.SECONDS);
	}

	/**
	 * Stops the server almost at once, with a one-millisecond grace.
	 */
	public void cancelCallback() {
		callbackServer.stop(1, TimeUnit.MILLISECONDS);
	}
}
