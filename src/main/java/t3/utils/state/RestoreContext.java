package t3.utils.state;

import java.util.HashMap;
import java.util.Map;

/**
 * What a tab needs when it is restored at the start of the program, such as its "parent" composite.
 */
public class RestoreContext {

	private final Map<String, Object> values = new HashMap<>();

	public RestoreContext put(String key, Object value) {
		values.put(key, value);
		return this;
	}

	public Object get(String key) {
		return values.get(key);
	}
}
