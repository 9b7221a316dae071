/*
 * Creates one PKCE pair per call: create draws a fresh random verifier and derives its S256
 * challenge once, and both stay fixed for the object's life, so the verifier later sent with the
 * code exchange matches the challenge sent earlier.
 */
package t3.common.auth.pkce;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Proof Key for Code Exchange (RFC 7636): a random verifier and its S256 challenge.
 */
public class Pkce {

	private static final SecureRandom RANDOM = new SecureRandom();

	private final String codeVerifier;
	private final String codeChallenge;

	private Pkce(String codeVerifier, String codeChallenge) {
		this.codeVerifier = codeVerifier;
		this.codeChallenge = codeChallenge;
	}

	public static Pkce create() {
		// 32 random bytes encode, base64url without padding, to a 43-character verifier of
		// URL-safe ASCII.
		byte[] bytes = new byte[32];
		RANDOM.nextBytes(bytes);
		String verifier = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		return new Pkce(verifier, challenge(verifier));
	}

	private static String challenge(String verifier) {
		try {
			// The verifier holds only base64url characters, so its US-ASCII bytes lose nothing;
			// the 32-byte hash again encodes to 43 characters.
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getCodeVerifier() {
		return codeVerifier;
	}

	public String getCodeChallenge() {
		return codeChallenge;
	}
}
