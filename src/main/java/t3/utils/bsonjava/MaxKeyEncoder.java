/*
 * Emits new MaxKey() and registers its import. The value itself is never read, since the output is
 * the same every time.
 */
package t3.utils.bsonjava;

import t3.utils.SerializeContext;
import t3.utils.serial.text.encode.ValueSerializer;

class MaxKeyEncoder extends ValueSerializer {
	final BsonJavaSerializer owner;
	
	MaxKeyEncoder(BsonJavaSerializer owner) {
		super();

		this.owner = owner;
	}

	@Override
	public void writeJava(Object object, StringBuilder text, SerializeContext context) {
		owner.addImport("org.bson.types.MaxKey");
		
		appendText(text, "new MaxKey()");
	}
}
