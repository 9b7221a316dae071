/*
 * Base of the serializers: each subclass writes a value as source text into the builder.
 */
package t3.utils.serial.text.encode;

import t3.utils.SerializeContext;

/**
 * Writes one value as source text.
 */
public abstract class ValueSerializer {

	public abstract void writeJava(Object value, StringBuilder text, SerializeContext context);

	protected void appendText(StringBuilder text, String value) {
		text.append(value);
	}
}
