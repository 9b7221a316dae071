/*
 * Emits new BsonUndefined() and registers its import. The value itself is not read, since the
 * output is the same every time.
 */
package t3.utils.bsonjava;

import t3.utils.SerializeContext;
import t3.utils.serial.text.encode.ValueSerializer;

class UndefinedEncoder extends ValueSerializer {
	final BsonJavaSerializer owner;
	
	UndefinedEncoder(BsonJavaSerializer owner) {
		super();

		this.owner = owner;
	}

	@Override
	public void writeJava(Object object, StringBuilder text, SerializeContext context) {
		owner.addImport("org.bson.BsonUndefined");

		appendText(text, "new BsonUndefined()");
	}
}
