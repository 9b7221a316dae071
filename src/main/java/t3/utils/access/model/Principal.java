package t3.utils.access.model;

/**
 * A user or role of a database.
 */
public class Principal {

	private final String name;
	private final PrincipalType kind;

	public Principal(String name, PrincipalType kind) {
		this.name = name;
		this.kind = kind;
	}

	public String getName() {
		return name;
	}

	public PrincipalType getKind() {
		return kind;
	}
}
