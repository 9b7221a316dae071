/*
 * Turns either a java.util.regex.Pattern or a BsonRegularExpression into a new
 * BsonRegularExpression(...) expression with a quoted pattern and optional quoted options.
 */
package t3.utils.bsonjava;

import java.util.regex.Pattern;

import org.bson.BsonRegularExpression;
import org.pmw.tinylog.Logger;

import t3.utils.RegexFlags;
import t3.utils.SerializeContext;
import t3.utils.serial.text.encode.ValueSerializer;

class RegexEncoder extends ValueSerializer {
	final BsonJavaSerializer owner;
	
	RegexEncoder(BsonJavaSerializer owner) {
		super();

		this.owner = owner;
	}

	@Override
	public void writeJava(Object object, StringBuilder text, SerializeContext context) {
		String pattern;
		String options;

		if (object instanceof Pattern) {
			pattern = ((Pattern) object).pattern();
			// The Pattern's integer flags are converted by RegexFlags into an options string.
			options = RegexFlags.toOptions(((Pattern) object).flags());
		} else if (object instanceof BsonRegularExpression) {
			pattern = ((BsonRegularExpression) object).getPattern();
			options = ((BsonRegularExpression) object).getOptions();
		} else {
			// Any other type is logged and nothing is written.
			Logger.warn("Invalid Regex serialization: " + object);
			return;
		}

		owner.addImport("org.bson.BsonRegularExpression");
		
		// The options argument is left out when the string is empty, so ^a with "i" gives new
		// BsonRegularExpression("^a", "i"), and without options gives new
		// BsonRegularExpression("^a").
		appendText(text, "new BsonRegularExpression(" + owner.quote(pattern) + (options.isEmpty() ? "" : (", " + owner.quote(options))) + ")");
	}
}
