/*
 * Persists the Access Manager token set in a named PropertyStore: the access, refresh and id
 * tokens plus the expires-in seconds. Every save, load and clear holds one lock, so none of these
 * calls sees another half done. loadTokens returns an empty Optional unless all four values are
 * present and non-blank.
 */
package t3.auth.accessmanager;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

import t3.common.oidc.TokenResult;
import t3.utils.prefs.PropertyStore;

public class TokenStore {

    private final Object lock = new Object();

    private final String EXP_IN_SEC_KEY = "exp_in_sec";
    private final String ID_TOKEN_KEY = "id_token";
    private final String REFRESH_TOKEN_KEY = "refresh_token";
    private final String ACCESS_TOKEN_KEY = "access_token";

    private final PropertyStore propertyStore;

    private static TokenStore instance;

    /**
     * Synchronized lazy creation, so only one PropertyStore is opened.
     */
    public static synchronized TokenStore getInstance() {
        if (instance == null) {
            instance = new TokenStore();
        }
        return instance;
    }

    private TokenStore() {
        this.propertyStore = PropertyStore.open("t3_access_manager_store");
    }

    public void saveTokens(TokenResult tokenResult) {
        synchronized (lock) {
            // Rejects an incomplete set before writing any of it; expiresIn is not checked.
            if (tokenResult == null || StringUtils.isAnyBlank(
                    tokenResult.getAccessToken(),
                    tokenResult.getRefreshToken(),
                    tokenResult.getIdToken())) {
                throw new RuntimeException("Bad parameters");
            }
            this.propertyStore.put(ACCESS_TOKEN_KEY, tokenResult.getAccessToken());
            this.propertyStore.put(REFRESH_TOKEN_KEY, tokenResult.getRefreshToken());
            this.propertyStore.put(ID_TOKEN_KEY, tokenResult.getIdToken());
            this.propertyStore.put(EXP_IN_SEC_KEY, String.valueOf(tokenResult.getExpiresIn()));
            this.propertyStore.save();
        }
    }

    public Optional loadTokens() {
        synchronized (lock) {
            String accessToken = readProperty(ACCESS_TOKEN_KEY);
            String refreshToken = readProperty(REFRESH_TOKEN_KEY);
            String idToken = readProperty(ID_TOKEN_KEY);
            String expInStr = readProperty(EXP_IN_SEC_KEY);

            if (StringUtils.isAnyBlank(accessToken, refreshToken, idToken, expInStr)) {
                return Optional.empty();
            }
            // A non-numeric expiry value makes parseInt throw NumberFormatException out of
            // loadTokens.
            TokenResult tokens = new TokenResult(idToken, accessToken, refreshToken, Integer.parseInt(expInStr));
            return Optional.of(tokens);
        }
    }

    private String readProperty(String property) {
        String value = this.propertyStore.get(property);
        // Maps a blank value to null, the same as a missing entry.
        return StringUtils.isBlank(value) ? null : value;
    }

    public void clear() {
        synchronized (lock) {
            // Keys are put as null; loadTokens then returns empty as long as any one of them reads
            // back blank or null.
            this.propertyStore.put(ACCESS_TOKEN_KEY, null);
            this.propertyStore.put(REFRESH_TOKEN_KEY, null);
            this.propertyStore.put(ID_TOKEN_KEY, null);
            this.propertyStore.put(EXP_IN_SEC_KEY, null);
            this.propertyStore.save();
        }
    }
}
