/*
 * Base for serializers that write a value's elements through the parent registry, first viewing
 * the value as a sized collection.
 */
package t3.utils.javacode;

import java.util.Collection;
import java.util.Map;

import t3.utils.serial.text.encode.SerializerRegistry;
import t3.utils.serial.types.SizedCollection;
import t3.utils.serial.types.TypeInfo;

/**
 * Writes a list, or a map as the list of its entries.
 */
public abstract class CollectionSerializer extends NestedSerializer {

	private final TypeInfo type;

	protected CollectionSerializer(AbstractSerializer serializer, SerializerRegistry parent, TypeInfo type) {
		super(serializer, parent);
		this.type = type;
	}

	protected SizedCollection asSizedCollection(Object value) {
		// The declared type decides the cast, not the value's runtime class, and a map is written
		// as its entries.
		if (Map.class.isAssignableFrom(type.getType()))
			return new SizedCollection(((Map<?, ?>) value).entrySet());
		return new SizedCollection((Collection<?>) value);
	}
}
