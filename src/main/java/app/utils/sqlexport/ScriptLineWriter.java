package app.utils.sqlexport;

import java.io.IOException;

import t3.utils.mongo.execution.pipeline.output.ScriptWriter;

/**
 * Writes a script line by line; lineNumber is the number (from 1) of the next line to be written.
 */
public class ScriptLineWriter {

	private final ScriptWriter writer;
	int lineNumber = 1;
	int recordStartLine;

	public ScriptLineWriter(ScriptWriter writer) {
		this.writer = writer;
	}

	/** Writes the text and a line end; the text may hold several lines. */
	public void writeLine(String text) throws IOException {
		writer.append(text + "\n");
		lineNumber += text.split("\n", -1).length;
	}

	/** Marks the line where the next record starts. */
	public void startRecord() {
		recordStartLine = lineNumber;
	}

	public void close() throws IOException {
		writer.close();
	}
}
