/*
 * Builds a new ScriptRunner for the given connection options on every call.
 */
package t3.utils.connman.e;

import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.runner.ScriptRunner;

public class ConnectionFactory {

	public static ScriptRunner createRunner(ConnectionOptions options) {
		return new ScriptRunner(options);
	}
}
