package utils.docsview;

/**
 * A view whose selected field can be edited in place.
 */
interface FieldEditorHost {

	void beginEdit(EditTarget target);
}
