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

	/** Hands a copy of the characters to the consumer and wipes the copy afterwards. */
	public void withChars(java.util.function.Consumer<char[]> consumer) {
		char[] copy = value.toCharArray();
		consumer.accept(copy);
		java.util.Arrays.fill(copy, '\0');
	}
}
