package t3.utils.mongo.execution.incremental;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bson.Document;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

import t3.utils.document.DocumentModel;
import t3.utils.settings.ShortcutChangeNotifier;

/**
 * The last exported value of each unit's field and the rows it wrote per table, kept in the settings store
 * (key "sqlexport.resume.UNIT-ID") so that the next run resumes after it.
 */
public class PyloTracker {

	private static final PyloTracker INSTANCE = new PyloTracker();

	public static PyloTracker getInstance() {
		return INSTANCE;
	}

	public synchronized void recordValue(UUID unitId, String field, DocumentModel value, Map<String, Integer> rowsPerTable) {
		String json = new Document("v", value.getValue()).toJson(JsonWriterSettings.builder().outputMode(JsonMode.RELAXED).build());
		String literal = json.substring(json.indexOf(':') + 1, json.lastIndexOf('}')).trim();
		Document state = new Document("field", field).append("value", literal).append("rows", new Document((Map) rowsPerTable));
		ShortcutChangeNotifier.getInstance().put("sqlexport.resume." + unitId, state.toJson());
	}

	/** The state of the unit's last run, or null. */
	public synchronized ResumeState getState(UUID unitId) {
		String json = ShortcutChangeNotifier.getInstance().get("sqlexport.resume." + unitId, null);
		if (json == null) {
			return null;
		}
		Document state = Document.parse(json);
		return new ResumeState(state.getString("field"), state.getString("value"),
				new LinkedHashMap<>((Map<String, Integer>) (Map) state.get("rows", Document.class)));
	}
}
