/*
 * Writes a collection as an Arrays.asList(...) call, placing each element on its own line after a
 * comma and encoding each element through the registry. For [1, 2] the output is Arrays.asList(,
 * then 1, and 2 on separate lines, then ) on its own line. An empty collection yields
 * Arrays.asList() with no line breaks or indent changes.
 */
package t3.utils.bsonjava;

import t3.utils.SerializeContext;
import t3.utils.javacode.CollectionSerializer;
import t3.utils.serial.text.encode.SerializerRegistry;
import t3.utils.serial.types.SizedCollection;
import t3.utils.serial.types.TypeInfo;

class CollectionEncoder extends CollectionSerializer {
	final BsonJavaSerializer owner;
	
	public CollectionEncoder(BsonJavaSerializer owner, SerializerRegistry parent, TypeInfo type) {
		super(owner, parent, type);

		this.owner = owner;
	}

	@Override
	public void writeJava(Object object, StringBuilder text, SerializeContext context) {
		SizedCollection collection = asSizedCollection(object);

		owner.addImport("java.util.Arrays");
		
		// This outer indent wraps the whole call and must stay balanced by the outdent at the end.
		// Both are skipped when the collection is empty.
		if(collection.getSize() > 0)
			indent();
		
		appendText(text, "Arrays.asList(");
		
		if(collection.getSize() > 0) {
			indent();
			owner.newline(text);
		}
		
		int written = 0;
		
		for(Object element : collection) {
			writeValue(element, text, context);

			written++;
			
			// Comparing the count with the size keeps a comma off the last element.
			if(written < collection.getSize()) {
				appendText(text, ",");
				
				owner.newline(text);
			}
		}
		
		if(collection.getSize() > 0) {
			outdent();
			
			owner.newline(text);
		}
		
		appendText(text, ")");
		
		if(collection.getSize() > 0)
			outdent();
	}
}
