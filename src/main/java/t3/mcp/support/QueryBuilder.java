package t3.mcp.support;

import java.util.function.Function;

import org.bson.Document;

import com.mongodb.ExplainVerbosity;
import com.mongodb.client.MongoCollection;

import t3.utils.explain.ExplainResult;

/**
 * A find (filter, sort, projection) to explain; {@link #build()} gives what runs it on a collection.
 */
public final class QueryBuilder {

	private final Document filter;
	private Document sort;
	private Document projection;
	private ExplainVerbosity verbosity = ExplainVerbosity.EXECUTION_STATS;

	private QueryBuilder(Document filter) {
		this.filter = filter;
	}

	public static QueryBuilder filter(Document filter) {
		return new QueryBuilder(filter);
	}

	/** null for none. */
	public QueryBuilder sort(Document sort) {
		this.sort = sort;
		return this;
	}

	/** null for none. */
	public QueryBuilder projection(Document projection) {
		this.projection = projection;
		return this;
	}

	public QueryBuilder verbosity(ExplainVerbosity verbosity) {
		this.verbosity = verbosity;
		return this;
	}

	public Function<MongoCollection<Document>, ExplainResult> build() {
		return collection -> ExplainResult.of(collection.find(filter).sort(sort).projection(projection), verbosity);
	}
}
