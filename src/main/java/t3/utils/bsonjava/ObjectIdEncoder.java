/*
 * Emits new ObjectId("...") using the id's hex string, which the ObjectId string constructor reads
 * back as the same id, and registers the import.
 */
package t3.utils.bsonjava;

import org.bson.types.ObjectId;

import t3.utils.SerializeContext;
import t3.utils.serial.text.encode.ValueSerializer;

class ObjectIdEncoder extends ValueSerializer {
	final BsonJavaSerializer owner;
	
	ObjectIdEncoder(BsonJavaSerializer owner) {
		super();

		this.owner = owner;
	}

	@Override
	public void writeJava(Object object, StringBuilder text, SerializeContext context) {
		ObjectId objectId = (ObjectId) object;
		
		owner.addImport("org.bson.types.ObjectId");
		
		appendText(text, "new ObjectId(" + owner.quote(objectId.toHexString()) + ")");
	}
}
