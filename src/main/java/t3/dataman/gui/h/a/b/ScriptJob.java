package t3.dataman.gui.h.a.b;

import java.util.List;

/**
 * A script to run on one or more units.
 */
public class ScriptJob {

	private final Object scriptId;
	private final List<ScriptUnit> units;

	public ScriptJob(Object scriptId, List<ScriptUnit> units) {
		this.scriptId = scriptId;
		this.units = units;
	}

	public Object getScriptId() {
		return scriptId;
	}

	public List<ScriptUnit> getUnits() {
		return units;
	}
}
