package t3.dataman.gui;

/**
 * What a {@link ServerSelector} lets the user pick, down to which level.
 */
public enum SelectionScope {
	COLLECTION
}
