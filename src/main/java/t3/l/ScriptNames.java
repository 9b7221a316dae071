package t3.l;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The names that scripts are shown under, by script id.
 */
public class ScriptNames {

	private static final ScriptNames INSTANCE = new ScriptNames();

	private final Map<Object, String> names = new ConcurrentHashMap<>();

	public static ScriptNames getInstance() {
		return INSTANCE;
	}

	public void setName(Object scriptId, String name) {
		names.put(scriptId, name);
	}

	/**
	 * The script's name, or its id when it has none.
	 */
	public String getName(Object scriptId) {
		return names.getOrDefault(scriptId, String.valueOf(scriptId));
	}
}
