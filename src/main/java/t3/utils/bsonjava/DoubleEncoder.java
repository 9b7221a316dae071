/*
 * Writes a Double as Java source text for generated code.
 */
package t3.utils.bsonjava;

import t3.utils.SerializeContext;
import t3.utils.serial.text.encode.ValueSerializer;

class DoubleEncoder extends ValueSerializer {
	final BsonJavaSerializer owner;

	DoubleEncoder(BsonJavaSerializer owner) {
		super();

		this.owner = owner;
	}

	/**
	 * For finite values, Double.toString gives text such as 0.5 or 1.0E10, which is already a
	 * valid double literal and needs no suffix.
	 */
	@Override
	public void writeJava(Object object, StringBuilder text, SerializeContext context) {
		// The cast assumes a Double; any other Number subtype would throw ClassCastException.
		double value = (Double) object;

		// NaN and the infinities have no literal; the Double constants stand for them.
		if(Double.isNaN(value))
			appendText(text, "Double.NaN");
		else if(Double.isInfinite(value))
			appendText(text, value > 0 ? "Double.POSITIVE_INFINITY" : "Double.NEGATIVE_INFINITY");
		else
			appendText(text, Double.toString(value));
	}
}
