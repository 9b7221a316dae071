package t3.dataman.gui;

import t3.utils.sqlexport.mongomappings.MappingRegistry;

/**
 * What the program holds for its jobs while it runs.
 */
public class Workspace {

	private final MappingRegistry mappingRegistry = new MappingRegistry();

	public MappingRegistry getMappingRegistry() {
		return mappingRegistry;
	}
}
