package t3.utils.serial.types;

/**
 * The declared type a serializer writes.
 */
public class TypeInfo {

	private final Class<?> type;

	TypeInfo(Class<?> type) {
		this.type = type;
	}

	public Class<?> getType() {
		return type;
	}
}
