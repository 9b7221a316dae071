/*
 * A hand-written recursive-descent parser over the fields text and pos. parse resets both, then
 * parseObject, parseArray and parseValue call one another, each advancing pos through peek, next
 * and expect. After a nested object closes, ExtendedJsonParser gets the chance to turn it into a
 * typed value. ParseState carries the field being filled, its element index, its depth and whether
 * its closing bracket was read. Errors the parser finds are thrown as JsonParseException with the
 * line and column of pos.
 */
package t3.utils.y.g.b;

import java.util.ArrayList;
import java.util.List;

import t3.utils.document.DocumentModel;
import t3.utils.document.DocumentNode;
import t3.utils.document.DocumentObject;
import t3.utils.document.FieldType;
import t3.utils.json.JsonParseException;

/**
 * Parses the JSON text that the shell prints into the document model. Keys may be unquoted and strings single
 * quoted, as the shell writes them. Each object whose keys are those of an extended JSON value ($oid, $date,
 * $numberLong, $binary, ...) becomes that value, innermost first. Integers become Integer or Long, other numbers
 * Double.
 */
public class ShellParser {

	/**
	 * Shared by all the parse methods and valid only during one parse call, which is why parse is
	 * synchronized.
	 */
	private String text;
	private int pos;

	/**
	 * @param text    an object, e.g. <code>{"a": {"$oid": "..."}}</code>
	 * @param lenient passed on by callers; both forms accept the shell's syntax
	 */
	public synchronized DocumentNode parse(String text, boolean lenient) throws JsonParseException {
		this.text = text == null ? "" : text;
		this.pos = 0;
		skipWhitespace();
		if (peek() != '{') {
			throw error("Expected '{'");
		}
		DocumentNode root = new DocumentNode();
		// The root is filled in place; unlike a nested object, it is never handed to
		// ExtendedJsonParser.
		parseObject(new ParseState(root, null));
		skipWhitespace();
		// Anything other than whitespace after the closing brace is an error, e.g. "{} x".
		if (pos < this.text.length()) {
			throw error("Unexpected text after the document");
		}
		return root;
	}

	private void parseObject(ParseState state) throws JsonParseException {
		DocumentObject object = (DocumentObject) state.field;
		expect('{');
		skipWhitespace();
		// An empty object ends at once; otherwise the loop reads name, colon and value until a '}'
		// follows a value.
		if (peek() == '}') {
			pos++;
			state.markFinished();
			return;
		}
		while (!state.finished) {
			skipWhitespace();
			// A key is either a quoted string or a bare word of letters, digits, '_' and '$', so
			// {$oid: 'x'} and {"$oid": "x"} give the same key.
			String name = peek() == '"' || peek() == '\'' ? parseString() : parseIdentifier();
			skipWhitespace();
			expect(':');
			object.add(parseValue(name, state.depth + 1));
			state.index++;
			skipWhitespace();
			char c = next();
			if (c == '}') {
				state.markFinished();
			} else if (c != ',') {
				// Steps back so that the error points at the unexpected character, not one past
				// it.
				pos--;
				throw error("Expected ',' or '}'");
			}
		}
	}

	private List<DocumentModel> parseArray(ParseState state) throws JsonParseException {
		List<DocumentModel> elements = new ArrayList<>();
		expect('[');
		skipWhitespace();
		// For '[]' the state is finished at once, so the loop never runs and an empty list comes
		// back.
		if (peek() == ']') {
			pos++;
			state.markFinished();
		}
		while (!state.finished) {
			// Each element is named by its index ("0", "1", ...) as its DocumentModel name.
			elements.add(parseValue(String.valueOf(state.index), state.depth + 1));
			state.index++;
			skipWhitespace();
			char c = next();
			if (c == ']') {
				state.markFinished();
			} else if (c != ',') {
				pos--;
				throw error("Expected ',' or ']'");
			}
		}
		return elements;
	}

	private DocumentModel parseValue(String name, int depth) throws JsonParseException {
		skipWhitespace();
		char c = peek();
		if (c == '{') {
			DocumentObject object = new DocumentObject(name);
			ParseState state = new ParseState(object, null);
			state.depth = depth;
			parseObject(state);
			// An object such as {$numberLong: '5'} becomes the typed value that ExtendedJsonParser
			// returns; when it returns null, the plain object stays.
			DocumentModel value = ExtendedJsonParser.parseValue(object);
			return value != null ? value : object;
		}
		if (c == '[') {
			ParseState state = new ParseState(new DocumentModel(name, FieldType.ARRAY, null), null);
			state.depth = depth;
			return new DocumentModel(name, FieldType.ARRAY, parseArray(state));
		}
		if (c == '"' || c == '\'') {
			return new DocumentModel(name, FieldType.STRING, parseString());
		}
		// A number must start with '-' or a digit; '+5' or '.5' fall through to parseIdentifier
		// and fail there.
		if (c == '-' || Character.isDigit(c)) {
			return parseNumber(name);
		}
		// Any other bare word must be true, false or null; undefined, for example, is an error.
		String word = parseIdentifier();
		switch (word) {
		case "true":
			return new DocumentModel(name, FieldType.BOOLEAN, Boolean.TRUE);
		case "false":
			return new DocumentModel(name, FieldType.BOOLEAN, Boolean.FALSE);
		case "null":
			return new DocumentModel(name, FieldType.NULL, null);
		default:
			throw error("Unexpected value '" + word + "'");
		}
	}

	private DocumentModel parseNumber(String name) throws JsonParseException {
		int start = pos;
		// Takes the longest run of number characters without checking their order; the parse below
		// decides validity, so "1-2" fails as an invalid number.
		while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
			pos++;
		}
		String number = text.substring(start, pos);
		try {
			if (number.matches("-?\\d+")) {
				long value = Long.parseLong(number);
				// The int cast keeps the value only inside int range: 42 stays an Integer, while
				// 2147483648 becomes a Long.
				if (value == (int) value) {
					return new DocumentModel(name, FieldType.NUMBER_INT, (int) value);
				}
				return new DocumentModel(name, FieldType.NUMBER_LONG, value);
			}
			// Anything with '.', 'e' or a sign after the first character is a double, so 1e3 gives
			// 1000.0.
			return new DocumentModel(name, FieldType.DOUBLE, Double.parseDouble(number));
		} catch (NumberFormatException e) {
			// Points the error at the start of the number.
			pos = start;
			throw error("Invalid number '" + number + "'");
		}
	}

	private String parseString() throws JsonParseException {
		// The opening quote, ' or ", is the only one that closes the string, so the other kind may
		// appear unescaped inside it.
		char quote = next();
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (pos >= text.length()) {
				throw error("Unterminated string");
			}
			char c = next();
			if (c == quote) {
				return sb.toString();
			}
			if (c != '\\') {
				sb.append(c);
				continue;
			}
			// A backslash at the end of the text makes next throw "Unexpected end of text".
			char escaped = next();
			switch (escaped) {
			case 'n': sb.append('\n'); break;
			case 't': sb.append('\t'); break;
			case 'r': sb.append('\r'); break;
			case 'b': sb.append('\b'); break;
			case 'f': sb.append('\f'); break;
			case 'u':
				if (pos + 4 > text.length()) {
					throw error("Invalid unicode escape");
				}
				try {
					sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
				} catch (NumberFormatException ex) {
					throw error("Invalid unicode escape");
				}
				pos += 4;
				break;
			// Any other escaped character stands for itself, so \', \" and \\ give ', " and \.
			default: sb.append(escaped);
			}
		}
	}

	private String parseIdentifier() throws JsonParseException {
		int start = pos;
		while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'
				|| text.charAt(pos) == '$')) {
			pos++;
		}
		// There is no identifier character at pos, e.g. a stray ',' where a key or value is due.
		if (start == pos) {
			throw error("Unexpected character");
		}
		return text.substring(start, pos);
	}

	private void skipWhitespace() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private char peek() {
		// Returning '\0' at the end of the text lets the callers' comparisons fail into their own
		// error messages instead of throwing from charAt.
		return pos < text.length() ? text.charAt(pos) : '\0';
	}

	private char next() throws JsonParseException {
		if (pos >= text.length()) {
			throw error("Unexpected end of text");
		}
		return text.charAt(pos++);
	}

	private void expect(char c) throws JsonParseException {
		if (peek() != c) {
			throw error("Expected '" + c + "'");
		}
		pos++;
	}

	private JsonParseException error(String message) {
		int line = 1;
		int lineStart = 0;
		for (int i = 0; i < pos && i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				line++;
				lineStart = i + 1;
			}
		}
		return new JsonParseException(message + " at line " + line + ", column " + (pos - lineStart + 1), line,
				pos - lineStart + 1, pos);
	}
}
