/*
 * Builds a registry that maps BSON and plain Java value classes to encoders, each of which appends
 * Java source that reconstructs the value. Every encoder is handed this object, so they all share
 * one set of imports, the quoting rule and the newline handling. Nested encoders also receive it
 * as their registry, so elements, entry values and ids are encoded by whatever encoder is
 * registered for their own class.
 */
package t3.utils.bsonjava;

import com.mongodb.DBRef;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.bson.BsonDbPointer;
import org.bson.BsonNull;
import org.bson.BsonRegularExpression;
import org.bson.BsonTimestamp;
import org.bson.BsonUndefined;
import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.Code;
import org.bson.types.CodeWScope;
import org.bson.types.CodeWithScope;
import org.bson.types.Decimal128;
import org.bson.types.MaxKey;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.bson.types.Symbol;

import t3.utils.javacode.AbstractSerializer;
import t3.utils.y.g.a.AbstractFormatter;
import t3.utils.serial.types.TypeInfos;

/**
 * Handles serialization of a wide range of bson types.
 *
 */

public class BsonJavaSerializer extends AbstractSerializer {
	/**
	 * The formatter is set before any encoder is registered, so output layout is fixed before
	 * encoders start sharing this object.
	 */
	public BsonJavaSerializer(AbstractFormatter formatter) {
		setFormatter(formatter);
		
		register(ArrayList.class, new CollectionEncoder(this, this, TypeInfos.of(ArrayList.class)));
		register(Document.class, new DocumentEncoder(this, this, TypeInfos.of(Document.class)));
		register(Map.Entry.class, new MapEntryEncoder(this, this));
		register(DBRef.class, new DBRefEncoder(this, this));
		// A BsonDbPointer shares the DBRef encoder, so both are written as the same Document form.
		register(BsonDbPointer.class, new DBRefEncoder(this, this));
		register(CodeWScope.class, new EditTarget(this, this));
		register(CodeWithScope.class, new EditTarget(this, this));
		register(ObjectId.class, new ObjectIdEncoder(this));
		register(Pattern.class, new RegexEncoder(this));
		register(BsonRegularExpression.class, new RegexEncoder(this));
		register(Date.class, new DateEncoder(this));
		register(BsonTimestamp.class, new TimestampEncoder(this));
		register(Binary.class, new BinaryEncoder(this));
		register(MaxKey.class, new MaxKeyEncoder(this));
		register(MinKey.class, new MinKeyEncoder(this));
		register(Symbol.class, new SymbolEncoder(this));
		register(Decimal128.class, new Decimal128Encoder(this));
		register(Integer.class, new IntegerEncoder(this));
		register(Long.class, new LongEncoder(this));
		register(String.class, new StringEncoder(this));
		register(Code.class, new CodeEncoder(this));
		register(Double.class, new DoubleEncoder(this));
		register(Boolean.class, new BooleanEncoder(this));
		register(BsonUndefined.class, new UndefinedEncoder(this));
		register(BsonNull.class, new NullEncoder(this));
		// A null key gives null values an encoder, so they produce output rather than finding no
		// match.
		register(null, new NullEncoder(this));
	}
	
	/**
	 * Shared by DateEncoder to print dates. The pattern must match the literal that DateEncoder
	 * writes into the generated parse call, or the emitted code would not read its own text back.
	 */
	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
	
	/**
	 * Escapes the value with Java string escaping and wraps it in double quotes, so a"b becomes
	 * "a\"b" and is a valid Java literal.
	 */
	public String quote(String value) {
		return "\"" + StringEscapeUtils.escapeJava(value) + "\"";
	}
}
