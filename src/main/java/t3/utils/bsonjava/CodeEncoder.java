/*
 * Emits new Code("...") with the JavaScript text escaped by the owner's quote rule, and registers
 * the Code import.
 */
package t3.utils.bsonjava;

import org.bson.types.Code;

import t3.utils.SerializeContext;
import t3.utils.serial.text.encode.ValueSerializer;

class CodeEncoder extends ValueSerializer {
	final BsonJavaSerializer owner;
	
	CodeEncoder(BsonJavaSerializer owner) {
		super();

		this.owner = owner;
	}

	@Override
	public void writeJava(Object object, StringBuilder text, SerializeContext context) {
		Code code = (Code) object;

		owner.addImport("org.bson.types.Code");
		
		appendText(text, "new Code(" + owner.quote(code.getCode()) + ")");
	}
}
