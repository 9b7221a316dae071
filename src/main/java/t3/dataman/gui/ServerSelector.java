/*
 * Shows a label naming the tab's connection and, where given, its database and collection, and
 * keeps the current connection so it can be read back. create builds the label and sets the first
 * connection; setConnection then rewrites the text and lays out the parent again.
 */
package t3.dataman.gui;

import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

import t3.utils.connman.ConnectionInfo;

/**
 * The strip at the top of a tab that shows the connection (and database and collection) the tab works on.
 */
public class ServerSelector {

	private final Label label;
	private final String databaseName;
	private final String collectionName;
	private ConnectionInfo connection;

	private ServerSelector(Composite parent, String databaseName, String collectionName) {
		this.label = new Label(parent, SWT.NONE);
		this.databaseName = databaseName;
		this.collectionName = collectionName;
	}

	public static ServerSelector create(Composite parent, ConnectionInfo connection, String databaseName,
			String collectionName, SelectionScope scope, Optional<?> filter) {
		ServerSelector selector = new ServerSelector(parent, databaseName, collectionName);
		selector.setConnection(connection);
		return selector;
	}

	public ConnectionInfo getConnection() {
		return connection;
	}

	public void setConnection(ConnectionInfo connection) {
		this.connection = connection;
		// Null parts are skipped, so ("local", "shop", null) shows "Connection: local / shop".
		label.setText(connection == null ? "Not connected"
				: "Connection: " + Stream.of(connection.getName(), databaseName, collectionName)
						.filter(part -> part != null).collect(Collectors.joining(" / ")));
		// The parent is laid out again because the new text can change the label's size.
		label.getParent().layout(true);
	}
}
