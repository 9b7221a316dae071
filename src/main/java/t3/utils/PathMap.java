/*
 * Stores and reads values in nested maps by splitting a dotted path into keys. The constructor
 * wraps the given map itself, without copying it. put creates the maps it needs along the way, and
 * get returns null at the first gap.
 */
package t3.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A nested map addressed by dotted paths: put("a.b", 1) gives {a={b=1}}.
 */
public class PathMap {

	private final Map<String, Object> root;

	public PathMap() {
		this(new LinkedHashMap<>());
	}

	@SuppressWarnings("unchecked")
	public PathMap(Map map) {
		this.root = map;
	}

	@SuppressWarnings("unchecked")
	public void put(String path, Object value) {
		Map<String, Object> map = root;
		String[] parts = path.split("\\.");
		for (int i = 0; i < parts.length - 1; i++) {
			Object child = map.get(parts[i]);
			// A missing key or a non-map value on the path is replaced by a new map, so put("a.b",
			// 1) over {a=5} leaves {a={b=1}}.
			if (!(child instanceof Map)) {
				child = new LinkedHashMap<String, Object>();
				map.put(parts[i], child);
			}
			map = (Map<String, Object>) child;
		}
		map.put(parts[parts.length - 1], value);
	}

	public Object get(String path) {
		Object value = root;
		for (String part : path.split("\\.")) {
			if (!(value instanceof Map)) {
				return null;
			}
			value = ((Map<?, ?>) value).get(part);
		}
		return value;
	}

	public Map toMap() {
		return root;
	}
}
