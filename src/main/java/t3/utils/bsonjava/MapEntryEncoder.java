package t3.utils.bsonjava;

import java.util.Map;

import t3.utils.SerializeContext;
import t3.utils.javacode.NestedSerializer;
import t3.utils.serial.text.encode.SerializerRegistry;

/**
 * Writes an entry as a quoted key, a comma and the value, ready to sit inside a two-argument call.
 */
class MapEntryEncoder extends NestedSerializer{
	final BsonJavaSerializer owner;
	
	/**
	 * Constructs a new MapEntryEncoder.
	 * 
	 * @param owner the serializer that collects imports and quotes strings.
	 * @param parent the parent SerializerRegistry to look-up child serializers from.
	 */
	public MapEntryEncoder(BsonJavaSerializer owner, SerializerRegistry parent) {
		super(owner, parent);
		
		this.owner = owner;
	}

	@Override
	public void writeJava(Object object, StringBuilder text, SerializeContext context) {
		// Keys must be strings; any other key fails with ClassCastException when passed to quote.
		@SuppressWarnings("unchecked")
		Map.Entry<String,Object> entry = (Map.Entry<String,Object>) object;
		
		appendText(text, owner.quote(entry.getKey()));
		appendText(text, ", ");
		
		writeValue(entry.getValue(), text, context);
	}
}
