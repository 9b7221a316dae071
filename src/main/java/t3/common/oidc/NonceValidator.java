package t3.common.oidc;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;

import org.pmw.tinylog.Logger;

import t3.common.auth.oidc.model.ProviderMetadata;

/**
 * Checks that the nonce claim in an ID token equals the expected value. A missing claim, an
 * undecodable token or a mismatch all give false, and both values are logged.
 */
public class NonceValidator {

	public NonceValidator() {

	}

	public boolean verifyNonce(String idToken, String expectedNonce) {
		String nonce = extractNonce(idToken);
		boolean result = nonce != null && expectedNonce.equals(nonce);
		if(!result) {
			Logger.error("'request nonce' = [" + expectedNonce + "] 'response nonce' from  the IDP = [" + nonce + "]");
		}
		return result;
	}

	/**
	 * Any failure while decoding is logged and turned into null.
	 */
	private String extractNonce(String idToken) {
		try {
			DecodedJWT jwt = JWT.decode(idToken);
			return jwt.getClaim("nonce").asString();
		} catch (Exception e) {
			Logger.error(e);
			return null;
		}
	}

	public boolean supportsNonce(ProviderMetadata metadata) {
		return metadata.supports("nonce");
	}

}
