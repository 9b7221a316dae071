/*
 * Writes a BsonTimestamp as a constructor call from its seconds and increment, for example new
 * BsonTimestamp(100, 2), and registers the import with the owner.
 */
package t3.utils.bsonjava;

import org.bson.BsonTimestamp;

import t3.utils.SerializeContext;
import t3.utils.serial.text.encode.ValueSerializer;

class TimestampEncoder extends ValueSerializer {
	final BsonJavaSerializer owner;

	TimestampEncoder(BsonJavaSerializer owner) {
		super();

		this.owner = owner;
	}

	@Override
	public void writeJava(Object object, StringBuilder text, SerializeContext context) {
		BsonTimestamp timestamp = (BsonTimestamp) object;

		owner.addImport("org.bson.BsonTimestamp");

		appendText(text, "new BsonTimestamp(" + timestamp.getTime() + ", " + timestamp.getInc() + ")");
	}
}
