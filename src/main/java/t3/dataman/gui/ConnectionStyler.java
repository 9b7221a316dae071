/*
 * Turns a database name, or a database-qualified collection name, into a StyledString; when a
 * connection is given, its name is appended in parentheses in the qualifier style, and null names
 * become empty text.
 */
package t3.dataman.gui;

import org.eclipse.jface.viewers.StyledString;

import t3.utils.connman.ConnectionOptions;

/**
 * Names of databases and collections as shown in tables, with their connection's name as a qualifier.
 */
public class ConnectionStyler {

	public static StyledString styleDatabase(ConnectionOptions connection, String database) {
		return qualify(new StyledString(database == null ? "" : database), connection);
	}

	public static StyledString styleCollection(ConnectionOptions connection, String database, String collection) {
		// A null database drops the dot too, so (null, "users") gives "users" and ("shop", null)
		// gives "shop.".
		return qualify(new StyledString((database == null ? "" : database + ".") + (collection == null ? "" : collection)), connection);
	}

	private static StyledString qualify(StyledString text, ConnectionOptions connection) {
		return connection == null ? text : text.append(" (" + connection.getName() + ")", StyledString.QUALIFIER_STYLER);
	}
}
