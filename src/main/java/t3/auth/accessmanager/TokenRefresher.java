/*
 * Keeps Access Manager tokens fresh from a single daemon scheduler thread. start schedules
 * refreshIfNeeded with a fixed delay. Each run refreshes only when the token is expired or at
 * least REFRESH_THRESHOLD_MINUTES have passed since the last refresh. A successful result replaces
 * the tokens in TokenManager and persists them through TokenStore. A shutdown hook saves the
 * current tokens and stops the executor. start and stop toggle a static flag, so start schedules
 * nothing while a schedule is active.
 */
package t3.auth.accessmanager;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.pmw.tinylog.Logger;

import t3.auth.AccessManagerSession;
import t3.auth.OidcService;
import t3.auth.TokenInfo;
import t3.auth.TokenManager;
import t3.common.oidc.Failure;
import t3.common.oidc.Result;
import t3.common.oidc.TokenResult;
import t3.common.auth.oidc.result.AuthError;
import t3.common.auth.oidc.result.AuthErrorType;
import t3.utils.Diagnostics;

public class TokenRefresher {

    private static final AtomicBoolean enabled = new AtomicBoolean(false);

    private static final TokenRefresher instance = new TokenRefresher();
    
    public static TokenRefresher getInstance() {
        return instance;
    }
    
    public static final int REFRESH_THRESHOLD_MINUTES = 15;
    
    private final OidcService authService;
    private final ScheduledExecutorService executor;
    private ScheduledFuture scheduledTask;

    /**
     * Reset by start and after each refresh call that returns a Result, whether success or
     * failure.
     */
    private Instant lastRefresh = Instant.now();

    private TokenRefresher(){
        this.authService = new OidcService();
        this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            t.setName("App::" + TokenRefresher.class.getSimpleName());
            return t;
        });
        // On exit, the tokens are saved before the executor stops. The executor gets up to 5
        // seconds to finish a running refresh before shutdownNow interrupts it.
        Diagnostics.addShutdownHook(() -> {
            saveTokensOnShutdown();
            try {
                executor.shutdown();
                if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException ignore) {}
        });
    }

    public void start(Duration interval) {
        if (enabled.compareAndSet(false, true)) {
            this.lastRefresh = Instant.now();
            try {
                // An initial delay of 0 runs a check at once. With a fixed delay, the next run
                // waits interval after the previous one ends, so a slow refresh pushes later runs
                // back.
                this.scheduledTask = executor
                        .scheduleWithFixedDelay(this::refreshIfNeeded, 0,
                                interval.toMillis(),
                                TimeUnit.MILLISECONDS);
            } catch (RuntimeException e) {
                // nothing is scheduled, so a later start may try again
                enabled.set(false);
                throw e;
            }
        }
    }

    public void stop() {
        // Cancelling with true interrupts a check in progress; refreshIfNeeded tests the interrupt
        // flag on entry, and the blocking get below is interruptible.
        if (scheduledTask != null) {
            scheduledTask.cancel(true);
        }
        TokenRefresher.enabled.set(false);
    }

    private void refreshIfNeeded() {
        try {
            if (Thread.currentThread().isInterrupted()) {
                return;
            }
            TokenResult tokens = TokenManager.getInstance().getTokens();
            if (tokens == null) {
                return;
            }
            TokenInfo tokenData =
                    TokenInfo.from(tokens);
            if (tokenData == null) {
                return;
            }
            Duration sinceLast = Duration.between(lastRefresh, Instant.now());
            boolean isExpired = TokenInfo.isExpired(tokenData);
            // toMinutes truncates, so e.g. 14 minutes 59 seconds counts as 14 and does not trigger
            // a refresh; a full 15 minutes must pass.
            boolean isIntervalElapsed = sinceLast.toMinutes() >= REFRESH_THRESHOLD_MINUTES;
            if (!isExpired && !isIntervalElapsed) {
                return;
            }
            String refresh = tokens.getRefreshToken();
            if (StringUtils.isBlank(refresh)) {
                return;
            }
            Logger.warn("Initiating access token refresh");
            // The failure and one-minute timeout fallbacks make get() return a Result instead of
            // throwing or waiting indefinitely.
            Result result = this.authService.refresh(refresh)
                    .exceptionally(ex -> new Failure(new AuthError(ex.getMessage())))
                    .completeOnTimeout(
                            new Failure(new AuthError("Failed to refresh access token: " +
                                    "operation timed out after 1 minute")), 1, TimeUnit.MINUTES)
                    .get();
            handleRefreshResult(result);
            this.lastRefresh = Instant.now();
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    private void handleRefreshResult(Result result) {
        if (result.isFailure()) {
            AuthError error = (AuthError) result.getError();
            // Only a disabled-user error ends the session; other failures are logged and keep the
            // current tokens for the next attempt.
            if (error.getType() == AuthErrorType.DISABLED_USER) {
                Logger.warn("User account is deactivated");
                AccessManagerSession.getInstance().logout();
            }
            Logger.error(error.getMessage());
            return;
        }
        TokenResult res = (TokenResult) result.getValue();
        TokenManager.getInstance().setTokens(res);
        // Persisted at once so loadTokens can return them later. saveTokens throws if any of the
        // three tokens is blank; the outer catch logs that, and lastRefresh is then not updated.
        TokenStore.getInstance().saveTokens(res);
    }

    private void saveTokensOnShutdown() {
        try {
            TokenResult tokens = TokenManager.getInstance().getTokens();
            if (tokens != null) {
                TokenStore.getInstance().saveTokens(tokens);
                Logger.error("Tokens saved on shutdown");
            }
        } catch (Exception ex) {
            Logger.error("Failed to save tokens on shutdown: " + ex);
        }
    }
}
