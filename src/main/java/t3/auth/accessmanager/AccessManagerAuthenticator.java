/*
 * Drives the Access Manager sign-in lifecycle: browser OIDC login through OidcService, logout, and
 * token refresh. A successful login stores the tokens in TokenManager, notifies
 * AccessManagerSession and marks the connections view as logged in on the SWT thread. Logout needs
 * a stored id token. With one, it asks the provider to end the session and, on success, removes
 * the connections belonging to the session's groups. It then clears tokens from memory and from
 * TokenStore. Periodic refresh is delegated to the TokenRefresher singleton, while refreshToken
 * does one blocking refresh.
 */
package t3.auth.accessmanager;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import t3.auth.AccessManagerSession;
import t3.auth.Authenticator;
import t3.auth.ConnectionGroup;
import t3.auth.OidcService;
import t3.auth.TokenInfo;
import t3.auth.TokenManager;
import t3.common.auth.LoginContext;
import t3.common.oidc.Failure;
import t3.common.oidc.Outcome;
import t3.common.oidc.Result;
import t3.common.oidc.TokenResult;
import t3.common.auth.oidc.result.AuthError;
import t3.common.login.LoginService;
import t3.dataman.gui.MainWindow;
import t3.utils.ErrorMessages;
import t3.utils.swt.SwtHelper;
import t3.utils.connman.ConnectionInfo;
import t3.utils.connman.ConnectionOptions;
import t3.utils.gui.dialogs.StatusDialog;
import t3.utils.gui.dialogs.StatusSeverity;

public class AccessManagerAuthenticator implements Authenticator, LoginService {
    private final OidcService oidcService = new OidcService();

    /**
     * Returns its own future rather than the OidcService one. An error token completes it
     * exceptionally with the error text, and success applies the token and UI updates before
     * completing it with null. Cancelling the returned future cancels the underlying login.
     */
    @Override
    public CompletableFuture loginAsync(LoginContext context) {
        CompletableFuture<TokenResult> future = this.oidcService.login();
        CompletableFuture<Void> result = new CompletableFuture<>();
        future.thenAccept(token -> {
            if (token.isError()) {
                result.completeExceptionally(new Throwable(token.getError()));
            } else {
                // Tokens are set before onTokensUpdated and the session's onLogin run, so both see
                // the new tokens.
                TokenManager.getInstance().setTokens(token);
                TokenManager.getInstance().onTokensUpdated();
                AccessManagerSession.getInstance().onLogin();
                // UI changes go through SwtHelper.runAsync because this callback runs on whatever
                // thread completed the login future.
                SwtHelper.runAsync(() -> MainWindow.getInstance().getConnectionsView().setLoggedIn(true));
                result.complete(null);
            }
        }).exceptionally(throwable -> {
            result.completeExceptionally(throwable);
            return null;
        });
        result.whenComplete((ignored, throwable) -> {
            if (result.isCancelled()) {
                future.cancel(true);
            }
        });
        return result;
    }

    @Override
    public void logUserOut() {
        TokenResult tokens = TokenManager.getInstance().getTokens();
        // Without an id token there is nothing to send to the provider, so the method returns
        // before the finally block and leaves stored tokens in place.
        if (tokens == null || StringUtils.isBlank(tokens.getIdToken())) {
            Logger.error("An attempt was made to logUserOut through the access manager in the absence of any tokens.");
            return;
        }
        String idToken = tokens.getIdToken();
        try {
            Outcome res = this.oidcService
                    .logout(idToken)
                    .get();
            if (res.hasError()) {
                Logger.error(res.getError());
                showLogoutError(res.getError());
            } else {
                // Connections are removed and the view set to logged out only when the provider
                // reports success.
                removeUserConnections();
            }
        } catch (Exception ex) {
            Logger.error(ex);
            showLogoutError(ex);
        } finally {
            // Runs after success, error and exception alike, so local tokens are discarded even
            // when the provider call failed.
            TokenManager.getInstance().clearTokens();
            TokenStore.getInstance().clear();
        }
    }

    private void removeUserConnections() {
        SwtHelper.runAsync(() -> {
            List<ConnectionInfo> viewConnections = MainWindow.getInstance().getConnectionsView().getConnections();
            for (ConnectionGroup group : AccessManagerSession.getInstance().getConnectionModel().getGroups()) {
                List<ConnectionOptions> connectionOptions = group.getConnections();
                for (ConnectionOptions cOptions : connectionOptions) {
                    for (ConnectionInfo connectionInfo : viewConnections) {
                        if (cOptions.getId().equals(connectionInfo.getConnectionId())) {
                            MainWindow.getInstance().getConnectionManager().remove(connectionInfo);
                        }
                    }
                }
            }
            MainWindow.getInstance().getConnectionsView().setLoggedIn(false);
        });
    }

    private void showLogoutError(Throwable error) {
        SwtHelper.runAsync(() -> {
            String errorMessage = ErrorMessages.format(null, error);
            StatusDialog.show(
                    MainWindow.getShell(),
                    "An error occurred during logout",
                    errorMessage,
                    StatusDialog.options()
                            .severity(StatusSeverity.ERROR)
                            .title("Logout")
            );
        });
    }

    @Override
    public boolean isLoggedIn() {
        return AccessManagerSession.getInstance().isLoggedIn();
    }

    @Override
    public void handleTokenExpiry(int connectionId) {
        // The connection id is not used; any expiry triggers the same global refresh.
        refreshToken();
    }

    @Override
    public void refreshToken() {
        TokenResult tokens = TokenManager.getInstance().getTokens();
        if (tokens == null || StringUtils.isBlank(tokens.getRefreshToken())) {
            Logger.error("An attempt was made to initiate a token refresh " +
                    "through the access manager in the absence of any tokens.");
            return;
        }
        String refreshToken = tokens.getRefreshToken();
        try {
            // exceptionally turns a failed refresh future into a Failure, so get() returns a
            // Result; the catch still covers an interrupted wait.
            Result res = this.oidcService
                    .refresh(refreshToken)
                    .exceptionally(ex -> new Failure(new AuthError(ex.getMessage()))
                    )
                    .get();
            if (res.isFailure()) {
                Logger.error(res.getError());
                // A failed refresh clears the in-memory tokens but leaves TokenStore untouched,
                // unlike logout.
                TokenManager.getInstance().clearTokens();
            } else {
                TokenResult refreshed = (TokenResult) res.getValue();
                TokenManager.getInstance().setTokens(refreshed);
                TokenManager.getInstance().onTokensUpdated();
            }
        } catch (Exception ex) {
            Logger.error(ex);
            TokenManager.getInstance().clearTokens();
        }
    }

    @Override
    public void startTokenRefresh() {
        TokenInfo tokenData =
                TokenInfo.from(TokenManager.getInstance().getTokens());
        // Falls back to a one-minute interval when TokenInfo.from returns null.
        Duration interval = tokenData != null ? tokenData.getRefreshInterval() : Duration.ofMinutes(1);
        TokenRefresher.getInstance().start(interval);
    }

    @Override
    public void stopTokenRefresh() {
        TokenRefresher.getInstance().stop();
    }
}
