package t3.utils.explain;

import org.bson.Document;

import com.mongodb.ExplainVerbosity;
import com.mongodb.client.FindIterable;

/**
 * The explain output of a query as the server sent it.
 */
public record ExplainResult(Document document) {

	/**
	 * Runs explain on the find.
	 */
	public static ExplainResult of(FindIterable<Document> find, ExplainVerbosity verbosity) {
		return new ExplainResult(find.explain(Document.class, verbosity));
	}
}
