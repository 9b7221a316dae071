/*
 * Writes a Boolean as the Java literal true or false, which is exactly what its toString returns,
 * so no import is needed.
 */
package t3.utils.bsonjava;

import t3.utils.SerializeContext;
import t3.utils.serial.text.encode.ValueSerializer;

class BooleanEncoder extends ValueSerializer {
	final BsonJavaSerializer owner;

	BooleanEncoder(BsonJavaSerializer owner) {
		super();

		this.owner = owner;
	}

	@Override
	public void writeJava(Object object, StringBuilder text, SerializeContext context) {
		appendText(text, object.toString());
	}
}
