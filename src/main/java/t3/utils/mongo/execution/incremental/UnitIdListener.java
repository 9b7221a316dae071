package t3.utils.mongo.execution.incremental;

import java.util.UUID;

/**
 * Told when a unit gets a new id.
 */
public interface UnitIdListener {

	void handleUnitIdChanged(UUID oldId, UUID newId);
}
