package t3.utils.n.c;

/**
 * A syntax error of a script: its line (from 0), its position in the line and the parser's message.
 */
public class ScriptOutput {

	private final int line;
	private final int position;
	private final String text;

	public ScriptOutput(int line, int position, String text) {
		this.line = line;
		this.position = position;
		this.text = text;
	}

	public int getLine() {
		return line;
	}

	public int getPosition() {
		return position;
	}

	public String getText() {
		return text;
	}
}
