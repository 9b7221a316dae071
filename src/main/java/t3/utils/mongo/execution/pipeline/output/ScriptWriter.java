package t3.utils.mongo.execution.pipeline.output;

import java.io.IOException;

/**
 * Where the text of a job goes: opened, appended to, closed.
 */
public interface ScriptWriter {

	void open() throws IOException;

	void append(String text) throws IOException;

	void close() throws IOException;
}
