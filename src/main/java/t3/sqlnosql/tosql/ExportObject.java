package t3.sqlnosql.tosql;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stored definition of an exported object, e.g. an SQL export job, as a map of plain values.
 */
public class ExportObject {

	private final Map<String, Object> properties;

	public ExportObject(Map<String, Object> properties) {
		this.properties = new LinkedHashMap<>(properties);
	}

	public Map toMap() {
		return new LinkedHashMap<>(properties);
	}

	public static ExportObject fromMap(Map map) {
		return new ExportObject(map);
	}
}
