/*
 * Runs one browser OIDC login on its own daemon thread and reports the outcome by completing the
 * given future with a TokenResult. Errors, exceptions and interruption do not complete the future
 * exceptionally. Each of them completes it with a TokenResult made from a single message string.
 */
package t3.auth.accessmanager;

import java.util.concurrent.CompletableFuture;

import org.pmw.tinylog.Logger;

import t3.common.oidc.TokenResult;

public class LoginWorker extends Thread {

    private final CompletableFuture future;
    private final AccessManagerRequest request;
    private final LocalServerConfig serverConfig;
    private final t3.common.oidc.TokenClient tokenClient;
    private t3.common.oidc.OidcAuthenticator activeFlow;

    public LoginWorker(CompletableFuture future, AccessManagerRequest request,
                       LocalServerConfig localServerConfig,
                       t3.common.oidc.TokenClient tokenClient) {
        super("App::" + LoginWorker.class.getSimpleName());;
        // A daemon thread, so a pending login does not keep the JVM alive at exit.
        super.setDaemon(true);
        this.future = future;
        this.request = request;
        this.serverConfig = localServerConfig;
        this.tokenClient = tokenClient;
    }

    @Override
    public void run() {
        try {
            // Catches a cancel that arrived before the flow was created, so no flow is started at
            // all.
            if (Thread.currentThread().isInterrupted()) {
                this.future.complete(new TokenResult("Canceled by user."));
                return;
            }

            activeFlow = new t3.common.oidc.OidcAuthenticator(tokenClient, serverConfig);
            t3.common.auth.oidc.result.AuthResult authResult = this.activeFlow.authenticate(request);

            if (authResult.isError()) {
                this.future.complete(new TokenResult(authResult.getError().toString()));
            } else {
                TokenResult tokens = new TokenResult(
                        authResult.getIdToken(),
                        authResult.getAccessToken(),
                        authResult.getRefreshToken(),
                        authResult.getExpiresIn());
                this.future.complete(tokens);
            }
            this.activeFlow.close();
        } catch (InterruptedException ex) {
           if (activeFlow != null) {
               // Cancels the flow's pending callback before reporting cancellation, then restores
               // the interrupt flag that catching the exception cleared.
               activeFlow.cancelCallback();
           }
            this.future.complete(new TokenResult("Canceled by user."));
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            Logger.error(ex);
            // activeFlow is still null when the OidcAuthenticator constructor itself threw.
            if (activeFlow != null) {
                activeFlow.close();
            }
            this.future.complete(new TokenResult(String.valueOf(ex)));
        }
    }

}
