/*
 * Holds one AuthState snapshot and replaces it whenever a single field changes, copying the other
 * three fields from the current snapshot. All methods synchronize on the holder, so two setters
 * cannot interleave their read-copy-replace steps and lose one of the changes.
 */
package t3.auth;

import java.time.Instant;

import t3.common.oidc.TokenResult;

public final class AuthStateHolder {
    
    private AuthState state = new AuthState(null, null, null, null);

    public synchronized AuthState getState() {
        return state;
    }

    /**
     * Every setter follows this pattern, and each passes the constructor arguments in the same
     * order: token, access token, refresh token, expiry.
     */
    public synchronized void setToken(TokenResult token) {
        var accessToken = state.getAccessToken();
        var refreshToken = state.getRefreshToken();
        var expiry = state.getExpiry();
        state = new AuthState(token, accessToken, refreshToken, expiry);
    }

    public synchronized void setRefreshToken(String refreshToken) {
        var accessToken = state.getAccessToken();
        var tokenResult = state.getToken();
        var expiry = state.getExpiry();
        state = new AuthState(tokenResult, accessToken, refreshToken, expiry);
    }

    public synchronized void setExpiry(Instant expiry) {
        var accessToken = state.getAccessToken();
        var tokenResult = state.getToken();
        var refreshToken = state.getRefreshToken();
        state = new AuthState(tokenResult, accessToken, refreshToken, expiry);
    }

    public synchronized void setAccessToken(String accessToken) {
        var tokenResult = state.getToken();
        var refreshToken = state.getRefreshToken();
        var expiry = state.getExpiry();
        state = new AuthState(tokenResult, accessToken, refreshToken, expiry);
    }

    public synchronized void clear() {
        state = new AuthState(null, null, null, null);
    }
}
