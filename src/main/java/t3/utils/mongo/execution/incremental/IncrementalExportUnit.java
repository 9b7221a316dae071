package t3.utils.mongo.execution.incremental;

import java.util.UUID;

/**
 * A unit that can export only the documents added since its last run, ordered by a field.
 */
public interface IncrementalExportUnit {

	boolean isIncrementalExecutionEnabled();

	void setIncrementalExecutionEnabled(boolean enabled);

	String getPyloFieldName();

	void setPyloFieldName(String name);

	void addListener(UnitIdListener listener);

	void removeListener(UnitIdListener listener);

	UUID getId();
}
