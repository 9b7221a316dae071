package t3.common.oidc;

/**
 * Builds the OpenID Connect discovery URL for an issuer.
 */
public class DiscoveryUrls {

	public static String toDiscoveryUrl(String issuer) {
		return org.apache.commons.lang3.StringUtils.removeEnd(issuer, "/") + "/.well-known/openid-configuration";
	}
}
