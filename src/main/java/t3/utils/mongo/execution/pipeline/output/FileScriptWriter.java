/*
 * Script writer on one file: open must come before append, which writes through a buffered UTF-8
 * writer, and close flushes it to disk.
 */
package t3.utils.mongo.execution.pipeline.output;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes to a file in UTF-8, making its folders; an existing file is replaced.
 */
public class FileScriptWriter implements ScriptWriter {

	private final Path path;
	private Writer writer;

	public FileScriptWriter(String path) {
		this(Path.of(path));
	}

	public FileScriptWriter(Path path) {
		this.path = path;
	}

	@Override
	public void open() throws IOException {
		// The path is made absolute first so that a bare name such as "out.sql" still has a parent
		// folder to create.
		Path folder = path.toAbsolutePath().getParent();
		if (folder != null) {
			Files.createDirectories(folder);
		}
		writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8);
	}

	@Override
	public void append(String text) throws IOException {
		writer.write(text);
	}

	@Override
	public void close() throws IOException {
		// Closing a writer that was never opened does nothing.
		if (writer != null) {
			writer.close();
		}
	}
}
