/*
 * Looks up a driver collection by database and collection name, on the connection that each call
 * passes in.
 */
package utils.docsview;

import com.mongodb.client.MongoCollection;

import org.bson.Document;

import t3.utils.connman.ConnectionInfo;

/**
 * The driver access of the collection view.
 */
class DatabaseConnection {

	MongoCollection<Document> getCollection(ConnectionInfo connection, String dbName, String collectionName) {
		return connection.getDatabase(dbName).getCollection(collectionName);
	}
}
