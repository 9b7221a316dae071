package t3.utils.state;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The saved state of one tab of the main window: named values, kept between runs of the program.
 */
public class TabState implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<String, Object> values = new HashMap<>();

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public Object get(String key) {
		return values.get(key);
	}
}
