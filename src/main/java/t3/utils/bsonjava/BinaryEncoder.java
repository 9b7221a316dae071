/*
 * Renders a BSON Binary as Java source text that rebuilds it, in the form new Binary((byte)
 * subtype, new byte[] { ... }). The subtype expression comes from BinarySubtypes, and the owner
 * records the Binary import.
 */
package t3.utils.bsonjava;

import java.io.StringWriter;

import org.bson.types.Binary;

import t3.utils.BinarySubtypes;
import t3.utils.SerializeContext;
import t3.utils.serial.text.encode.ValueSerializer;

class BinaryEncoder extends ValueSerializer {
	final BsonJavaSerializer owner;
	
	BinaryEncoder(BsonJavaSerializer owner) {
		super();

		this.owner = owner;
	}

	@Override
	public void writeJava(Object object, StringBuilder text, SerializeContext context) {
		Binary binary = (Binary) object;
		
		owner.addImport("org.bson.types.Binary");
		
		StringWriter values = new StringWriter();
		byte[] raw = binary.getData();
		
		// The padding spaces are added only for a non-empty array, so no bytes gives "new byte[]
		// {}" while bytes 1 and -2 give "new byte[] { 1, -2 }". Byte.toString prints signed
		// values, which a byte array initializer accepts.
		if(raw.length > 0)
			values.write(" ");
		
		for(int o = 0; o < raw.length; o++) {
			if(o > 0)
				values.write(", ");
			
			values.write(Byte.toString(raw[o]));
		}
		
		if(raw.length > 0)
			values.write(" ");
		
		appendText(text, "new Binary((byte) " + BinarySubtypes.nameOf(binary.getType()) +", new byte[] {" + values.toString() + "})");
	}
}
