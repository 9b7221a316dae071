package t3.utils.sqlexport.relational;

import org.apache.commons.lang3.mutable.MutableInt;

/**
 * The rows written to one table in a run.
 */
public class TableStatistics {

	private final MutableInt recordCount = new MutableInt();

	public MutableInt getRecordCount() {
		return recordCount;
	}
}
