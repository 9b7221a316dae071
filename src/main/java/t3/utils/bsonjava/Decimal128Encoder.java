/*
 * Emits Decimal128.parse on the value's string form and registers the import, so the generated
 * code rebuilds the same decimal from its text.
 */
package t3.utils.bsonjava;

import org.bson.types.Decimal128;

import t3.utils.SerializeContext;
import t3.utils.serial.text.encode.ValueSerializer;

class Decimal128Encoder extends ValueSerializer {
	final BsonJavaSerializer owner;
	
	Decimal128Encoder(BsonJavaSerializer owner) {
		super();

		this.owner = owner;
	}

	@Override
	public void writeJava(Object object, StringBuilder text, SerializeContext context) {
		Decimal128 decimal = (Decimal128) object;
		
		owner.addImport("org.bson.types.Decimal128");
		appendText(text, "Decimal128.parse(" + owner.quote(decimal.toString()) + ")");
	}
}
