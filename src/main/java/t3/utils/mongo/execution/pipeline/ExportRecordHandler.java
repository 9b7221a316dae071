/*
 * Adapts a record sink to a document consumer, exporting each document and then passing it on to a
 * callback.
 */
package t3.utils.mongo.execution.pipeline;

import java.util.function.Consumer;

import t3.utils.document.DocumentNode;

/**
 * Hands each document to the sink, then to the callback.
 */
public class ExportRecordHandler implements Consumer<DocumentNode> {

	private final RecordSink sink;
	private final Consumer<DocumentNode> callback;

	public ExportRecordHandler(RecordSink sink, Consumer<DocumentNode> callback) {
		this.sink = sink;
		this.callback = callback;
	}

	@Override
	public void accept(DocumentNode document) {
		// The callback runs only if the sink returns without throwing.
		sink.processDocument(document, UserAction.EXPORT);
		callback.accept(document);
	}
}
