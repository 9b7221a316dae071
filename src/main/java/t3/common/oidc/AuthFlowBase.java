package t3.common.oidc;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import t3.common.auth.oidc.model.ProviderMetadata;

/**
 * What the OIDC flows share: random state and nonce values, and the scope they ask for.
 */
public abstract class AuthFlowBase {

	private static final SecureRandom RANDOM = new SecureRandom();

	protected String generateRandomString() {
		byte[] bytes = new byte[24];
		RANDOM.nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	/**
	 * "openid", then the requested scopes, then "offline_access" when the provider offers it, so a
	 * refresh token comes back.
	 */
	protected String buildScope(List scopes, ProviderMetadata metadata) {
		Set<String> all = new LinkedHashSet<>();
		all.add("openid");
		if (scopes != null) {
			for (Object scope : scopes) {
				all.add(String.valueOf(scope));
			}
		}
		if (metadata.supports("offline_access")) {
			all.add("offline_access");
		}
		return String.join(" ", all);
	}
}
