/*
 * Emits new Symbol("...") from the symbol's toString text, quoted and escaped by the owner, and
 * registers the Symbol import.
 */
package t3.utils.bsonjava;

import org.bson.types.Symbol;

import t3.utils.SerializeContext;
import t3.utils.serial.text.encode.ValueSerializer;

class SymbolEncoder extends ValueSerializer {
	final BsonJavaSerializer owner;
	
	SymbolEncoder(BsonJavaSerializer owner) {
		super();

		this.owner = owner;
	}

	@Override
	public void writeJava(Object object, StringBuilder text, SerializeContext context) {
		Symbol symbol = (Symbol) object;

		owner.addImport("org.bson.types.Symbol");
		
		appendText(text, "new Symbol(" + owner.quote(symbol.toString()) + ")");
	}
}
