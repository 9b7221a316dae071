package t3.mcp.support;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

/**
 * Writes a query's filter back as the JSON text a user would type.
 */
public final class FilterFormatter {

	private static final JsonWriterSettings RELAXED = JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build();

	private FilterFormatter() {
	}

	public static String format(Document filter) {
		return filter.toJson(RELAXED);
	}
}
