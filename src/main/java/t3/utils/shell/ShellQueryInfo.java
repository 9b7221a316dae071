package t3.utils.shell;

import java.util.Map;

import org.bson.Document;
import org.pmw.tinylog.Logger;

import t3.utils.QueryParseException;

/**
 * A query that the shell handed to the application instead of showing its results: its database and collection.
 */
public class ShellQueryInfo {

	private final String database;
	private final String collection;

	public ShellQueryInfo(String database, String collection) {
		this.database = database;
		this.collection = collection;
	}

	public String getDatabase() {
		return database;
	}

	public String getCollection() {
		return collection;
	}

	/**
	 * Reads the "redirect" reply of the shell utilities: database, collection, query, fields, sort, skip, limit
	 * and the cursor options. The shell's numbers are JavaScript numbers, so the options get them as doubles.
	 */
	public static ShellQueryInfo fromDocument(Document redirect) {
		ShellFindQueryInfo info = new ShellFindQueryInfo(redirect.getString("database"), redirect.getString("collection"),
				redirect.get("query", new Document()), redirect.get("fields", new Document()),
				redirect.get("sort", new Document()), ((Number) redirect.get("skip", 0)).intValue(),
				((Number) redirect.get("limit", 0)).intValue());
		Document options = new Document();
		for (Map.Entry<String, Object> e : redirect.get("options", new Document()).entrySet()) {
			Object value = e.getValue();
			options.put(e.getKey(), value instanceof Integer || value instanceof Long ? ((Number) value).doubleValue() : value);
		}
		try {
			info.applyOptions(options);
		} catch (QueryParseException e) {
			Logger.warn(e, "Ignoring the options of the redirected query.");
		}
		return info;
	}
}
