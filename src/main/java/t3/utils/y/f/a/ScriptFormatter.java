package t3.utils.y.f.a;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.Token;

import t3.utils.shell.grammar.antlr.ShellLexer;

/**
 * Lays out one statement of a shell script for running.
 */
public class ScriptFormatter {

	/**
	 * The statement without its outer blanks; on one line, each run of blanks and comments between its tokens
	 * made one space.
	 */
	public static String format(String statement, boolean singleLine) {
		if (!singleLine) {
			return statement.strip();
		}
		StringBuilder line = new StringBuilder();
		for (Token token : new ShellLexer(CharStreams.fromString(statement)).getAllTokens()) {
			if (token.getChannel() == Token.DEFAULT_CHANNEL) {
				line.append(token.getText());
			} else if (line.length() > 0 && line.charAt(line.length() - 1) != ' ') {
				line.append(' ');
			}
		}
		return line.toString().strip();
	}
}
