/*
 * Runs one find built from the query's database, collection, filter and sort, and hands each
 * result to a consumer as a document node.
 */
package t3.utils.mongo.execution.source;

import java.util.function.Consumer;

import org.bson.Document;

import com.mongodb.client.FindIterable;

import t3.utils.connman.runner.ScriptRunner;
import t3.utils.document.DocumentNode;
import t3.utils.query.cursor.FindQuery;

/**
 * Runs a find on the runner's connection and yields its documents.
 */
public class QuerySource {

	private final ScriptRunner runner;
	private final FindQuery query;

	public QuerySource(ScriptRunner runner, FindQuery query, boolean fetchAll, boolean ordered) {
		this.runner = runner;
		this.query = query;
	}

	public void forEach(Consumer<DocumentNode> consumer) {
		FindIterable<Document> find = runner.getConnectionInfo().getDatabase(query.getDatabase())
				.getCollection(query.getCollection()).find(query.getQuery()).sort(query.getSort());
		// Zero or a negative size keeps the driver's default batch size.
		if (query.getBatchSize() > 0) {
			find.batchSize(query.getBatchSize());
		}
		// Iteration fetches the results lazily in batches, in sort order.
		for (Document document : find) {
			consumer.accept(new DocumentNode(document));
		}
	}
}
