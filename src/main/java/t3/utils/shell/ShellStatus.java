/*
 * Holds an immutable snapshot of a shell's state after a command: its instance id, whether the
 * command succeeded, host, database, user, prompt and read preference. Every field is set once in
 * the constructor and is only read afterwards.
 */
package t3.utils.shell;

import t3.utils.connman.ReadPreferenceMode;

/**
 * The state of a shell as its last command left it: host, database, users, prompt and read preference.
 */
public class ShellStatus {

	private final int instanceId;
	/**
	 * Kept as a Boolean so that it may be null, meaning no result was given.
	 */
	private final Boolean statusOk;
	private final String host;
	private final String database;
	private final String user;
	private final String prompt;
	private final ReadPreferenceMode readPreferenceMode;
	private final String readPreferenceTagSets;

	public ShellStatus(int instanceId, Boolean statusOk, String host, String database, String user, String prompt,
			ReadPreferenceMode readPreferenceMode, String readPreferenceTagSets) {
		this.instanceId = instanceId;
		this.statusOk = statusOk;
		this.host = host;
		this.database = database;
		this.user = user;
		this.prompt = prompt;
		this.readPreferenceMode = readPreferenceMode;
		this.readPreferenceTagSets = readPreferenceTagSets;
	}

	public int getInstanceId() {
		return instanceId;
	}

	/**
	 * Null counts as not ok, since Boolean.TRUE.equals is false for both null and false.
	 */
	public boolean isStatusOk() {
		return Boolean.TRUE.equals(statusOk);
	}

	public String getHost() {
		return host;
	}

	public String getDatabase() {
		return database;
	}

	public String getUser() {
		return user;
	}

	public String getPrompt() {
		return prompt;
	}

	public ReadPreferenceMode getReadPreferenceMode() {
		return readPreferenceMode;
	}

	public String getReadPreferenceTagSets() {
		return readPreferenceTagSets;
	}

	@Override
	public String toString() {
		// Prints the raw statusOk, so a null shows as "ok=null". The instance id, prompt and read
		// preference are left out.
		return "ShellStatus{host=" + host + ", db=" + database + ", user=" + user + ", ok=" + statusOk + "}";
	}
}
