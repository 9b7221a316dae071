package t3.utils.sqlexport.relational;

import java.util.ArrayList;
import java.util.List;

/**
 * A table: the collection's documents, or the elements of one array (arrayPath, relative to the parent's
 * element). Its key columns are the parent's key columns, the foreign key, then the element's index.
 */
public class SqlTable {

	private final String name;
	private final SqlTable parent;
	private final List<String> arrayPath;
	private final List<SqlColumn> keyColumns = new ArrayList<>();
	private final List<SqlColumn> columns = new ArrayList<>();

	public SqlTable(String name, SqlTable parent, List<String> arrayPath) {
		this.name = name;
		this.parent = parent;
		this.arrayPath = arrayPath;
	}

	public String getName() {
		return name;
	}

	public SqlTable getParent() {
		return parent;
	}

	public List<String> getArrayPath() {
		return arrayPath;
	}

	public List<SqlColumn> getKeyColumns() {
		return keyColumns;
	}

	/** All columns, the key columns first. */
	public List<SqlColumn> getColumns() {
		return columns;
	}
}
