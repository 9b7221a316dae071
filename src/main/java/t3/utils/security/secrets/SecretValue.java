package t3.utils.security.secrets;

/**
 * A password or passphrase; empty when made without a value.
 */
public class SecretValue {

	private final String value;

	public SecretValue() {
		this("");
	}

	public SecretValue(String value) {
		this.value = value == null ? "" : value;
	}

	public String reveal() {
		return value;
	}

	public boolean isEmpty() {
		return value.isEmpty();
	}
}
