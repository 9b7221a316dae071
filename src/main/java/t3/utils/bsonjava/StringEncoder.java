/*
 * Emits the string as an escaped, double-quoted Java literal through the owner's quote rule. No
 * import is needed.
 */
package t3.utils.bsonjava;

import t3.utils.SerializeContext;
import t3.utils.serial.text.encode.ValueSerializer;

class StringEncoder extends ValueSerializer {
	final BsonJavaSerializer owner;
	
	StringEncoder(BsonJavaSerializer owner) {
		super();

		this.owner = owner;
	}

	@Override
	public void writeJava(Object object, StringBuilder text, SerializeContext context) {
		String string = (String) object;

		appendText(text, owner.quote(string));
	}
}
