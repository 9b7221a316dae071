package t3.utils.json;

/**
 * A text that is not valid (extended) JSON, with the line, column and offset where parsing stopped.
 */
public class JsonParseException extends Exception {

	private final int line;
	private final int column;
	private final int position;

	public JsonParseException(String message, int line, int column, int position) {
		super(message);
		this.line = line;
		this.column = column;
		this.position = position;
	}

	public int getLine() {
		return line;
	}

	public int getColumn() {
		return column;
	}

	public int getPosition() {
		return position;
	}
}
