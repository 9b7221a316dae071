package t3.utils.mongo.execution.pipeline;

/**
 * What is done with a document handed to a record sink.
 */
public enum UserAction {
	EXPORT
}
