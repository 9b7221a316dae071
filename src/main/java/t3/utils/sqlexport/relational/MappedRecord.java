package t3.utils.sqlexport.relational;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows one document maps to, each parent row before its child rows.
 */
public class MappedRecord {

	public record Row(SqlTable table, List<Object> values) {
	}

	private final List<Row> rows = new ArrayList<>();

	public List<Row> getRows() {
		return rows;
	}
}
