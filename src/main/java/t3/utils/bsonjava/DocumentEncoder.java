package t3.utils.bsonjava;

import t3.utils.SerializeContext;
import t3.utils.javacode.CollectionSerializer;
import t3.utils.serial.text.encode.SerializerRegistry;
import t3.utils.serial.types.SizedCollection;
import t3.utils.serial.types.TypeInfo;

/**
 * Writes a document as new Document() with one append call a field, each on its own line.
 */
class DocumentEncoder extends CollectionSerializer {
	final BsonJavaSerializer owner;

	DocumentEncoder(BsonJavaSerializer owner, SerializerRegistry parent, TypeInfo type) {
		super(owner, parent, type);

		this.owner = owner;
	}

	@Override
	public void writeJava(Object object, StringBuilder text, SerializeContext context) {
		SizedCollection fields = asSizedCollection(object);

		owner.addImport("org.bson.Document");

		indent();
			appendText(text, "new Document()");
			indent();
				for(Object field : fields) {
					owner.newline(text);
					appendText(text, ".append(");
					// The Map.Entry encoder writes the quoted key, a comma and the value.
					writeValue(field, text, context);
					appendText(text, ")");
				}
			outdent();
		outdent();
	}
}
