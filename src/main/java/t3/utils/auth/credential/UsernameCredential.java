package t3.utils.auth.credential;

/**
 * A credential of a named user (SCRAM, LDAP, Kerberos, AWS).
 */
public class UsernameCredential extends Credential {

	public UsernameCredential(String name) {
		super(name);
	}
}
