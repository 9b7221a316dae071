package t3.utils.mongo.execution.incremental;

import java.util.Map;

/**
 * Where an earlier run ended: the field, its last exported value as extended JSON text (e.g.
 * <code>{"$oid": "..."}</code> or <code>42</code>), and the rows written per table.
 */
public record ResumeState(String pyloFieldName, String lastSuccessfulValue, Map<String, Integer> rowsPerTable) {

	public boolean hasLastSuccessfulValue() {
		return lastSuccessfulValue != null;
	}
}
