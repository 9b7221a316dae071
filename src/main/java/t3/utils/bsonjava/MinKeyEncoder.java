/*
 * Writes a MinKey as new MinKey() and registers the import with the owner; the object itself is
 * never read.
 */
package t3.utils.bsonjava;

import t3.utils.SerializeContext;
import t3.utils.serial.text.encode.ValueSerializer;

class MinKeyEncoder extends ValueSerializer {
	final BsonJavaSerializer owner;

	MinKeyEncoder(BsonJavaSerializer owner) {
		super();

		this.owner = owner;
	}

	@Override
	public void writeJava(Object object, StringBuilder text, SerializeContext context) {
		owner.addImport("org.bson.types.MinKey");

		appendText(text, "new MinKey()");
	}
}
