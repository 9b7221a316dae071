package t3.utils.sqlexport.mongomappings;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The workspace's schema mappings, by table name; a unit's new mapping takes over its type mapping from here.
 */
public class MappingRegistry {

	private final Map<String, MongoSchemaMapping> mappings = new LinkedHashMap<>();

	public synchronized void register(MongoSchemaMapping mapping) {
		mappings.put(mapping.getRelationalModel().getTables().get(0).getName(), mapping);
	}

	/** The registered mapping of the same table, else the mapping itself. */
	public synchronized MongoSchemaMapping findMapping(MongoSchemaMapping mapping) {
		return mappings.getOrDefault(mapping.getRelationalModel().getTables().get(0).getName(), mapping);
	}
}
