package t3.utils.serial.text.encode;

/**
 * Finds the serializer that writes a value.
 */
public interface SerializerRegistry {

	ValueSerializer lookup(Object value);
}
