package t3.utils.y.e.a;

/**
 * One statement of a script, as it stands in the script.
 */
public class ScriptStatement {

	private final String content;

	public ScriptStatement(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
