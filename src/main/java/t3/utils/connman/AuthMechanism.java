package t3.utils.connman;

/**
 * How a connection authenticates, with the name the dialog shows.
 */
public enum AuthMechanism {
	SHA256("SCRAM-SHA-256"), SHA1("SCRAM-SHA-1"), LDAP("LDAP (PLAIN)"), X509("X.509"), KERBEROS("Kerberos (GSSAPI)"),
	MONGODB_AWS("AWS IAM"), OIDC("OIDC");

	private final String label;

	AuthMechanism(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
