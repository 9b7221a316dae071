/*
 * Holds a find on one collection: a filter parsed from extended JSON, a sort document and a batch
 * size. Each setter replaces its value. The connection given to create is not kept.
 */
package t3.utils.query.cursor;

import org.bson.Document;

/**
 * A find on one collection: filter, sort and batch size.
 */
public class FindQuery {

	private final String database;
	private final String collection;
	private Document query = new Document();
	private Document sort = new Document();
	/**
	 * Stays 0 until setBatchSize is called.
	 */
	private int batchSize;

	private FindQuery(String database, String collection) {
		this.database = database;
		this.collection = collection;
	}

	public static FindQuery create(Object connection, String database, String collection) {
		return new FindQuery(database, collection);
	}

	/** The filter as extended JSON; the projection is not used. */
	public void setQuery(String json, String projection) {
		// Document.parse throws on malformed JSON, and the earlier filter is then kept.
		query = Document.parse(json);
	}

	public void setSort(Document sort) {
		this.sort = sort;
	}

	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	public String getDatabase() {
		return database;
	}

	public String getCollection() {
		return collection;
	}

	public Document getQuery() {
		return query;
	}

	public Document getSort() {
		return sort;
	}

	public int getBatchSize() {
		return batchSize;
	}
}
