package t3.utils.connman.options;

import java.util.Optional;

import t3.utils.connman.ConnectionOptions;
import t3.utils.connman.ReadPreferenceMode;

/**
 * The read preference that a connection's options ask for.
 */
public class ReadPreferenceSupport {

	public static Optional<ReadPreferenceMode> fromOptions(ConnectionOptions options) {
		return Optional.ofNullable(options.getReadPreference());
	}
}
