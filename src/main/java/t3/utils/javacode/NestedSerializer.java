package t3.utils.javacode;

import t3.utils.SerializeContext;
import t3.utils.serial.text.encode.SerializerRegistry;
import t3.utils.serial.text.encode.ValueSerializer;

/**
 * Writes a value that holds other values; each of them goes through the parent registry.
 */
public abstract class NestedSerializer extends ValueSerializer {

	private final AbstractSerializer serializer;
	private final SerializerRegistry parent;

	protected NestedSerializer(AbstractSerializer serializer, SerializerRegistry parent) {
		this.serializer = serializer;
		this.parent = parent;
	}

	protected void indent() {
		serializer.indent();
	}

	protected void outdent() {
		serializer.outdent();
	}

	protected void writeValue(Object value, StringBuilder text, SerializeContext context) {
		parent.lookup(value).writeJava(value, text, context);
	}
}
