/*
 * Static calls to a connection's server for the MCP tools; each opens its database or client from
 * a ConnectionInfo, and only countCollections catches a MongoException, while the others pass it
 * to the caller.
 */
package t3.mcp.support;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;
import java.util.function.Function;

import org.bson.Document;

import com.mongodb.MongoException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import t3.utils.connman.ConnectionInfo;
import t3.utils.document.DocumentNode;
import t3.utils.explain.ExplainResult;

/**
 * The MCP tools' calls to the server of a connection.
 */
public final class MetadataService {

	private MetadataService() {
	}

	/**
	 * The collStats of the collection, or null when the database has no such collection.
	 */
	public static DocumentNode fetch(ConnectionInfo connection, Namespace ns) {
		MongoDatabase database = connection.getDatabase(ns.databaseName());
		// Checking the name first lets a missing collection come back as null instead of going to
		// collStats.
		if (database.listCollectionNames().filter(new Document("name", ns.collectionName())).first() == null) {
			return null;
		}
		return new DocumentNode(database.runCommand(new Document("collStats", ns.collectionName())));
	}

	public static List<DatabaseInfo> listDatabases(ConnectionInfo connection) {
		List<DatabaseInfo> databases = new ArrayList<>();
		for (Document db : connection.getClient().listDatabases()) {
			// Any numeric type of sizeOnDisk is read; a missing one counts as 0, and a missing
			// empty flag as false.
			Number size = db.get("sizeOnDisk", Number.class);
			databases.add(new DatabaseInfo(db.getString("name"), size == null ? 0 : size.longValue(),
					Boolean.TRUE.equals(db.getBoolean("empty"))));
		}
		return databases;
	}

	/**
	 * The number of collections of the database; empty when they cannot be listed.
	 */
	public static OptionalLong countCollections(ConnectionInfo connection, String databaseName) {
		try {
			// Every name is listed to count them, one listing per call.
			return OptionalLong.of(connection.getDatabase(databaseName).listCollectionNames()
					.into(new ArrayList<>()).size());
		} catch (MongoException e) {
			return OptionalLong.empty();
		}
	}

	public static ExplainResult runExplain(ConnectionInfo connection, Namespace ns,
			Function<MongoCollection<Document>, ExplainResult> query) {
		// The collection is taken without checking that it exists; the function, e.g. from
		// QueryBuilder.build, runs the explain.
		return query.apply(connection.getDatabase(ns.databaseName()).getCollection(ns.collectionName()));
	}
}
