package t3.core.history.connection.mongo;

import com.mongodb.client.MongoDatabase;

import t3.utils.connman.ConnectionInfo;

/**
 * The database that holds the Collection Histories: the collections' own database on the same connection.
 */
public class RemoteConnectionFactory {

	private final ConnectionInfo connection;
	private final String databaseName;

	public RemoteConnectionFactory(ConnectionInfo connection, String databaseName) {
		this.connection = connection;
		this.databaseName = databaseName;
	}

	public MongoDatabase getDatabase() {
		return connection.getDatabase(databaseName);
	}
}
