/*
 * Runs the OIDC exchanges with the Access Manager's realm. login picks a free loopback port, then
 * starts a LoginWorker thread and hands it the future that login returns. refresh and logout first
 * load the provider's discovery document from the realm URI. They then call the token or
 * end-session endpoint on the common pool and report provider errors as a Failure or an Outcome
 * value. All three share one TokenClient.
 */
package t3.auth;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;

import t3.auth.accessmanager.AccessManagerEndpoint;
import t3.auth.accessmanager.AccessManagerRequest;
import t3.auth.accessmanager.LocalServerConfig;
import t3.auth.accessmanager.LoginWorker;
import t3.common.auth.net.HttpClientFactory;
import t3.common.auth.oidc.model.ProviderMetadata;
import t3.common.auth.oidc.result.AuthError;
import t3.common.auth.oidc.result.AuthResult;
import t3.common.oidc.DiscoveryUrls;
import t3.common.oidc.Failure;
import t3.common.oidc.Outcome;
import t3.common.oidc.Result;
import t3.common.oidc.Success;
import t3.common.oidc.TokenClient;
import t3.common.oidc.TokenResult;
import t3.common.oidc.UncheckedCallable;

/**
 * The Access Manager's OIDC realm: browser login, token refresh and logout.
 */
public class OidcService {

	/**
	 * Sent as the client id in the login request and in the refresh and end-session calls.
	 */
	public static final String CLIENT_ID = "nimbus-desk";

	private final TokenClient tokenClient = new TokenClient(new HttpClientFactory());

	/**
	 * Runs the browser login on a free local port. Cancelling the future stops the login.
	 */
	public CompletableFuture<TokenResult> login() {
		CompletableFuture<TokenResult> future = new CompletableFuture<>();
		AccessManagerRequest request = new AccessManagerRequest();
		request.setLoginHint(AccessManagerEndpoint.getInstance().getRealmUri());
		request.setClientId(CLIENT_ID);
		LocalServerConfig config = LocalServerConfig.getInstance();
		// Port 0 on the loopback address makes the system choose a free port. The socket only
		// finds the port and closes when the block ends, before the worker starts. The number is
		// passed on through the shared LocalServerConfig.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			config.setPort(socket.getLocalPort());
		} catch (IOException e) {
			// If no port can be bound, the returned future has already failed and no worker is
			// started.
			future.completeExceptionally(e);
			return future;
		}
		LoginWorker worker = new LoginWorker(future, request, config, tokenClient);
		// whenComplete runs on every completion, but only a cancel interrupts the worker; success
		// or failure leaves it alone.
		future.whenComplete((tokens, error) -> {
			if (future.isCancelled()) {
				worker.interrupt();
			}
		});
		worker.start();
		return future;
	}

	/**
	 * Success with the new TokenResult, or Failure with the AuthError.
	 */
	public CompletableFuture<Result> refresh(String refreshToken) {
		return CompletableFuture.supplyAsync(() -> {
			ProviderMetadata metadata = loadMetadata();
			// A failed discovery load ends the refresh with a Failure that carries the error text,
			// and the token endpoint is never called.
			if (metadata.getError() != null) {
				return new Failure(new AuthError(metadata.getError().toString()));
			}
			AuthResult result = (AuthResult) UncheckedCallable.call(
					() -> tokenClient.refresh(metadata.getTokenEndpoint(), CLIENT_ID, refreshToken));
			if (result.isError()) {
				return new Failure(result.getError());
			}
			return new Success(new TokenResult(result.getIdToken(), result.getAccessToken(),
					result.getRefreshToken(), result.getExpiresIn()));
		});
	}

	public CompletableFuture<Outcome> logout(String idToken) {
		return CompletableFuture.supplyAsync(() -> {
			ProviderMetadata metadata = loadMetadata();
			if (metadata.getError() != null) {
				return new Outcome(new IOException(metadata.getError().toString()));
			}
			try {
				// A false from endSession means the provider answered but refused. Both that case
				// and an IOException become an Outcome holding an exception, so the future still
				// completes normally.
				if (tokenClient.endSession(metadata.getEndSessionEndpoint(), CLIENT_ID, idToken)) {
					return new Outcome(true);
				}
				return new Outcome(new IOException("The Access Manager refused the logout"));
			} catch (IOException e) {
				return new Outcome(e);
			}
		});
	}

	/**
	 * The discovery URL is derived from the realm URI on every call, so the next refresh or logout
	 * picks up a changed endpoint.
	 */
	private ProviderMetadata loadMetadata() {
		return tokenClient.loadMetadata(DiscoveryUrls.toDiscoveryUrl(AccessManagerEndpoint.getInstance().getRealmUri()));
	}
}
