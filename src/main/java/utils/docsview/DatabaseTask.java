package utils.docsview;

/**
 * A change sent to the database.
 */
abstract class DatabaseTask {

	final DatabaseConnection connection;

	DatabaseTask(DatabaseConnection connection) {
		this.connection = connection;
	}

	public abstract void execute();
}
