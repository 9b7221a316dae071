package t3.utils.mongo.execution.pipeline;

import t3.utils.document.DocumentNode;

/**
 * Where a stream of documents goes: opened, given each document, closed.
 */
public interface RecordSink {

	void open();

	void processDocument(DocumentNode document, UserAction action);

	void close();
}
