package t3.utils.y.e.a;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;

import t3.utils.n.c.ScriptOutput;
import t3.utils.shell.grammar.antlr.ShellLexer;
import t3.utils.shell.grammar.antlr.ShellParser;

/**
 * Splits a shell script into statements and finds its syntax errors with the shell grammar: the parser's
 * messages (such as a bracket left open), closing brackets without an opening one and strings left open. A
 * statement ends at a ';' or at a line end outside brackets, unless the line ends in, or the next one starts
 * with, a '.' or an operator.
 */
public class ScriptParser {

	private final List<ScriptOutput> errors = new ArrayList<>();
	private final List<ScriptStatement> statements = new ArrayList<>();

	/**
	 * @param keepComments whether the statements keep the comments in their text
	 */
	public static ScriptParser parse(String script, boolean keepComments) {
		ScriptParser result = new ScriptParser();
		CommonTokenStream tokens = new CommonTokenStream(new ShellLexer(CharStreams.fromString(script)));
		ShellParser parser = new ShellParser(tokens);
		parser.removeErrorListeners();
		parser.addErrorListener(new BaseErrorListener() {
			@Override
			public void syntaxError(Recognizer<?, ?> recognizer, Object symbol, int line, int position, String message,
					RecognitionException e) {
				result.errors.add(new ScriptOutput(line - 1, position, message));
			}
		});
		parser.program();
		result.split(tokens.getTokens(), keepComments);
		return result;
	}

	private void split(List<Token> tokens, boolean keepComments) {
		StringBuilder statement = new StringBuilder();
		int depth = 0;
		Token last = null;
		boolean lineEnded = false;
		for (Token token : tokens) {
			int type = token.getType();
			if (token.getChannel() != Token.DEFAULT_CHANNEL) {
				lineEnded |= depth == 0 && last != null && token.getText().contains("\n") && !continues(last);
				if (keepComments || type == ShellLexer.WhiteSpace) {
					statement.append(token.getText());
				}
				continue;
			}
			if (lineEnded && type != ShellLexer.Operator && !token.getText().equals(".")) {
				add(statement);
			}
			lineEnded = false;
			if (type == Token.EOF) {
				break;
			}
			String text = token.getText();
			if (text.equals("(") || text.equals("[") || text.equals("{")) {
				depth++;
			} else if (text.equals(")") || text.equals("]") || text.equals("}")) {
				if (depth == 0) {
					error(token, "unexpected '" + text + "'");
				}
				depth = Math.max(0, depth - 1);
			} else if (type == ShellLexer.UnterminatedDoubleQuoteStringLiteral
					|| type == ShellLexer.UnterminatedSingleQuoteStringLiteral
					|| type == ShellLexer.TemplateLiteral && (text.length() == 1 || !text.endsWith("`"))) {
				error(token, "unterminated string literal");
			}
			statement.append(text);
			last = token;
			if (depth == 0 && text.equals(";")) {
				add(statement);
				last = null;
			}
		}
		add(statement);
	}

	/**
	 * The expression goes on after a token like this at the end of a line.
	 */
	private static boolean continues(Token token) {
		String text = token.getText();
		return token.getType() == ShellLexer.Operator || text.equals(".") || text.equals(",") || text.equals(":");
	}

	private void add(StringBuilder statement) {
		String content = statement.toString().strip();
		if (!content.isEmpty() && !content.equals(";")) {
			statements.add(new ScriptStatement(content));
		}
		statement.setLength(0);
	}

	private void error(Token token, String message) {
		errors.add(new ScriptOutput(token.getLine() - 1, token.getCharPositionInLine(), message));
	}

	public List<ScriptOutput> getErrors() {
		return errors;
	}

	public List<ScriptStatement> getStatements() {
		return statements;
	}
}
