/*
 * Emits a SimpleDateFormat parse call on the date printed with the shared format, whose offset
 * keeps the instant. The ParseException import and simple name are recorded because parse throws
 * that checked exception.
 */
package t3.utils.bsonjava;

import java.util.Date;

import t3.utils.SerializeContext;
import t3.utils.serial.text.encode.ValueSerializer;

class DateEncoder extends ValueSerializer {
	final BsonJavaSerializer owner;
	
	DateEncoder(BsonJavaSerializer owner) {
		super();

		this.owner = owner;
	}

	@Override
	public void writeJava(Object object, StringBuilder text, SerializeContext context) {
		Date date = (Date) object;

		owner.addImport("java.text.SimpleDateFormat");
		owner.addImport("java.text.ParseException");
		owner.addSimpleName("ParseException");
		
		appendText(text, "new SimpleDateFormat(\"yyyy-MM-dd HH:mm:ss.SSSZ\").parse(" + owner.quote(BsonJavaSerializer.dateFormat.format(date)) + ")");
	}
}
