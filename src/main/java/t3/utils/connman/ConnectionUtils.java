package t3.utils.connman;

/**
 * What a connection's options tell about the server and the data it shows.
 */
public class ConnectionUtils {

	/**
	 * The driver talks to MongoDB 3.6 and later only, so every connection it opens is one to MongoDB 3 or later.
	 */
	public static boolean isMongoDB3(ConnectionOptions options) {
		return true;
	}

	/**
	 * The options hold no document filter, so the documents shown are the collection's own.
	 */
	public static boolean isFilteredDocuments(ConnectionOptions options) {
		return false;
	}
}
