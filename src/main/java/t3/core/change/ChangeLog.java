package t3.core.change;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bson.Document;

/**
 * The previous and current state of each changed document. A key recorded again keeps its first previous state.
 */
public class ChangeLog {

	private final Map<ChangeKey, Document[]> states = new LinkedHashMap<>();

	public static ChangeLog create() {
		return new ChangeLog();
	}

	public void record(ChangeKey key, Document previous, Document current) {
		Document[] known = states.get(key);
		states.put(key, new Document[] { known == null ? previous : known[0], current });
	}

	public boolean contains(ChangeKey key) {
		return states.containsKey(key);
	}

	public Document getPrevious(ChangeKey key) {
		return states.get(key)[0];
	}

	public Document getCurrent(ChangeKey key) {
		return states.get(key)[1];
	}
}
