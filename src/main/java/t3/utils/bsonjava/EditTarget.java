/*
 * Writes a code-with-scope value as a new CodeWithScope(code, scope) expression. The older
 * CodeWScope's BSONObject scope is first copied key by key into a Document, so both types take one
 * output path. The nested serializer writes the scope.
 */
package t3.utils.bsonjava;

import org.bson.BSONObject;
import org.bson.Document;
import org.bson.types.CodeWScope;
import org.bson.types.CodeWithScope;

import t3.utils.SerializeContext;
import t3.utils.javacode.NestedSerializer;
import t3.utils.serial.text.encode.SerializerRegistry;

/**
 * Writes code with a scope, CodeWithScope and the older CodeWScope alike, as new CodeWithScope(code, scope).
 */
class EditTarget extends NestedSerializer {
	final BsonJavaSerializer owner;

	EditTarget(BsonJavaSerializer owner, SerializerRegistry parent) {
		super(owner, parent);

		this.owner = owner;
	}

	@Override
	public void writeJava(Object object, StringBuilder text, SerializeContext context) {
		String code;
		Document scope;

		if(object instanceof CodeWithScope) {
			code = ((CodeWithScope) object).getCode();
			scope = ((CodeWithScope) object).getScope();
		} else {
			code = ((CodeWScope) object).getCode();
			BSONObject bsonScope = ((CodeWScope) object).getScope();
			scope = new Document();
			for(String key : bsonScope.keySet())
				scope.append(key, bsonScope.get(key));
		}

		owner.addImport("org.bson.types.CodeWithScope");

		appendText(text, "new CodeWithScope(" + owner.quote(code) + ", ");
		writeValue(scope, text, context);
		appendText(text, ")");
	}
}
