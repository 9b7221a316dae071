package t3.dataman.gui.h.a.b;

import java.nio.file.Path;
import java.util.UUID;

/**
 * One run of a job's script: on a database or server of a saved connection, into an output file. Its output
 * folder is named by a pattern in which {unit}, {target} (the database or server) and {type} are replaced.
 */
public class ScriptUnit {

	private final Integer unitNumber;
	private final UUID sourceConnectionId;
	private final ConnectionContext connectionContext;
	private final String script;
	private final String namingPattern;
	private OutputTarget outputTarget;

	public ScriptUnit(Integer unitNumber, UUID sourceConnectionId, ConnectionContext connectionContext, String script,
			String namingPattern) {
		this.unitNumber = unitNumber;
		this.sourceConnectionId = sourceConnectionId;
		this.connectionContext = connectionContext;
		this.script = script;
		this.namingPattern = namingPattern;
	}

	public Integer getUnitNumber() {
		return unitNumber;
	}

	public UUID getSourceConnectionId() {
		return sourceConnectionId;
	}

	public ConnectionContext getConnectionContext() {
		return connectionContext;
	}

	public String getScript() {
		return script;
	}

	private String getTarget() {
		return connectionContext.getDatabase() != null ? connectionContext.getDatabase()
				: connectionContext.getServerName();
	}

	public OutputNaming getOutputNaming() {
		return type -> namingPattern.replace("{unit}", unitNumber.toString()).replace("{target}", getTarget())
				.replace("{type}", type);
	}

	public OutputTarget getOutputTarget() {
		return outputTarget;
	}

	public void setOutputTarget(OutputTarget outputTarget) {
		this.outputTarget = outputTarget;
	}

	public Path toOutputPath(String filePath) {
		return Path.of(filePath);
	}

	public String getDisplayName() {
		return "Unit " + unitNumber + " (" + getTarget() + ")";
	}

	public String getFileExtension() {
		return ".txt";
	}
}
