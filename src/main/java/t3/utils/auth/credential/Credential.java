package t3.utils.auth.credential;

/**
 * The credential of a connection.
 */
public class Credential {

	private final String name;

	public Credential(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
