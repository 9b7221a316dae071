package utils.docsview;

/**
 * An action of the collection view, run from a button or a menu item.
 */
interface ActionHost {

	void performAction();
}
