/*
 * Supplies the OidcRequest answers for an Access Manager sign-in; it holds the client id, login
 * hint and tokens as fields and answers the other questions with constants.
 */
package t3.auth.accessmanager;

import java.time.Duration;
import java.util.List;

import t3.common.oidc.OidcRequest;

/**
 * Mostly fixed answers: only the client id, login hint and tokens vary. The login hint is what
 * getIssuer returns. A nonce is always required, no scopes are requested, and retry is off.
 */
public class AccessManagerRequest implements OidcRequest {

    private String idToken;
    private String refreshToken;
    private String loginHint;
    /**
     * Used until setClientId replaces it.
     */
    private String clientId = "YOUR_CLIENT_ID";

    public void setLoginHint(String loginHint) {
        this.loginHint = loginHint;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    @Override
    public String getUserName() {
        return "";
    }

    @Override
    public Duration getTimeout() {
        // A zero duration; how zero is read is up to whatever consumes the OidcRequest.
        return Duration.ZERO;
    }

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public boolean isNonceRequired() {
        return true;
    }

    @Override
    public String getClientId() {
        return this.clientId;
    }

    @Override
    public List getRequestScopes() {
        // An empty immutable list; List.of() rejects any attempt to add to it.
        return List.of();
    }

    @Override
    public String getIssuer() {
        return  this.loginHint;
    }

    @Override
    public boolean isAllowRetry() {
        return false;
    }

    @Override
    public boolean isRefreshed() {
        return false;
    }

    @Override
    public String getConnectionId() {
        // Returns an empty string here and in getUserName, not null.
        return "";
    }

    @Override
    public String getIdToken() {
        return this.idToken;
    }

    /**
     * The id and refresh tokens are the only values that change through the interface's own
     * setters.
     */
    @Override
    public void setIdToken(String idToken) {
        this.idToken = idToken;
    }

    @Override
    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    @Override
    public String getRefreshToken() {
        return this.refreshToken;
    }
}
