package t3.utils.bsonjava;

import t3.utils.SerializeContext;
import t3.utils.serial.text.encode.ValueSerializer;

class NullEncoder extends ValueSerializer {
	final BsonJavaSerializer owner;

	NullEncoder(BsonJavaSerializer owner) {
		super();

		this.owner = owner;
	}

	@Override
	public void writeJava(Object object, StringBuilder text, SerializeContext context) {
		// BsonNull and a plain null both become the null literal.
		appendText(text, "null");
	}
}
