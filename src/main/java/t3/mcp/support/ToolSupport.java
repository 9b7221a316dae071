package t3.mcp.support;

import java.util.UUID;

import org.bson.Document;

import t3.mcp.context.McpContext;
import t3.utils.BinarySubtypes;
import t3.utils.connman.ConnectionInfo;
import t3.utils.document.DocumentModel;
import t3.utils.document.DocumentNode;

/**
 * What the MCP tools share: the connection of a request, sizes and JSON arguments.
 */
public final class ToolSupport {

	private ToolSupport() {
	}

	/**
	 * The open connection with that id (as the connected tabs tool gives it); an unknown id is an error.
	 */
	public static ConnectionInfo getConnection(McpContext context, String connectionId) {
		if (connectionId == null || connectionId.isBlank()) {
			throw new IllegalArgumentException("connectionId is required");
		}
		ConnectionInfo connection;
		try {
			connection = context.getConnection(UUID.fromString(connectionId.trim()));
		} catch (IllegalArgumentException e) {
			connection = null;
		}
		if (connection == null) {
			throw new IllegalArgumentException("No open connection with id " + connectionId
					+ ". The connected tabs tool lists the ids of the open connections.");
		}
		return connection;
	}

	public static String formatBytes(long bytes) {
		return BinarySubtypes.formatSize(bytes);
	}

	/**
	 * The field's number as a long; 0 when it is missing or not a number.
	 */
	public static long getLong(DocumentNode document, String field) {
		DocumentModel model = document.getField(field);
		return model != null && model.getValue() instanceof Number number ? number.longValue() : 0;
	}

	/**
	 * The document of an argument given as JSON text; an empty one when the argument is missing.
	 */
	public static Document toDocument(String json, String fieldName) {
		if (json == null || json.isBlank()) {
			return new Document();
		}
		try {
			return Document.parse(json);
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Invalid JSON in " + fieldName + ": " + e.getMessage());
		}
	}
}
