package t3.utils.connman;

/**
 * The read preference of a connection.
 */
public enum ReadPreferenceMode {
	PRIMARY, PRIMARY_PREFERRED, SECONDARY, SECONDARY_PREFERRED, NEAREST;

	/**
	 * The name as a connection string writes it, for example "secondaryPreferred".
	 */
	public String toUriString() {
		String[] words = name().toLowerCase().split("_");
		return words.length == 1 ? words[0] : words[0] + Character.toUpperCase(words[1].charAt(0)) + words[1].substring(1);
	}

	/** The mode of a name such as "secondaryPreferred", or null. */
	public static ReadPreferenceMode fromString(String name) {
		for (ReadPreferenceMode mode : values()) {
			if (mode.toUriString().equalsIgnoreCase(name) || mode.name().equalsIgnoreCase(name)) {
				return mode;
			}
		}
		return null;
	}
}
