package t3.utils.document;

/**
 * A named, typed value of a document. Objects and arrays hold their children as a list of models.
 */
public class DocumentModel {

	private final String name;
	private final FieldType type;
	private final Object value;
	private String id;

	public DocumentModel(String name, FieldType type, Object value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public FieldType getType() {
		return type;
	}

	public Object getValue() {
		return value;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** The child field of that name; a plain value has none. */
	public DocumentModel getField(String name) {
		return null;
	}
}
