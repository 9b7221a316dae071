/*
 * Appends the number followed by an L suffix, so 5 becomes 5L and compiles as a long literal.
 */
package t3.utils.bsonjava;

import t3.utils.SerializeContext;
import t3.utils.serial.text.encode.ValueSerializer;

class LongEncoder extends ValueSerializer {
	final BsonJavaSerializer owner;
	
	LongEncoder(BsonJavaSerializer owner) {
		super();

		this.owner = owner;
	}

	@Override
	public void writeJava(Object object, StringBuilder text, SerializeContext context) {
		appendText(text, object.toString() + "L");
	}
}
