/*
 * Turns a document holding one value of each BSON-related type into Java source text, compiles
 * that text with the JDK compiler, runs it and compares the rebuilt document key by key. The
 * serializer supplies three things used together: the expression itself, its import list and the
 * simple names it refers to. Some values are expected to come back in a different but equivalent
 * form, so the expected document is adjusted before comparing.
 */
package t3.utils.bsonjava;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;

import t3.utils.y.g.a.FormatterFactory;

class BsonJavaSerializerTest {

	/** The Java text of a document with one value of each registered type compiles and builds that document. */
	@Test
	void documentOfEveryTypeCompilesAndRebuildsItself(@TempDir Path dir) throws Exception {
		ObjectId id = new ObjectId();
		// The inputs include an empty list, a nested string with a quote and a newline (which must
		// be escaped), NaN, a Java null and a legacy scope type, so that each of these edge cases
		// goes through the serializer.
		Document document = new Document("_id", id).append("list", new ArrayList<>(List.of(1, "two")))
				.append("empty", new ArrayList<>()).append("sub", new Document("a", "x\"y\n"))
				.append("code", new Code("f()")).append("scoped", new CodeWithScope("g()", new Document("v", 1)))
				.append("regex", new BsonRegularExpression("^a", "i")).append("date", new Date(1622133187123L))
				.append("ts", new BsonTimestamp(1614608304, 3)).append("bin", new Binary((byte) 0x80, new byte[] { 1, -2 }))
				.append("max", new MaxKey()).append("min", new MinKey()).append("sym", new Symbol("EUR"))
				.append("dec", Decimal128.parse("1.10")).append("int", 7).append("long", 5000000000L)
				.append("double", 1.5).append("nan", Double.NaN).append("bool", true).append("str", "s")
				.append("undef", new BsonUndefined()).append("nul", null).append("bnull", BsonNull.VALUE)
				.append("ref", new DBRef("db", "c", id)).append("ptr", new BsonDbPointer("db.c", id))
				.append("pattern", Pattern.compile("b", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE))
				.append("oldScoped", new CodeWScope("h()", new BasicDBObject("w", 2)));
		BsonJavaSerializer serializer = new BsonJavaSerializer(FormatterFactory.newIndentFormatter());
		String expression = serializer.serialize(document);
		// The indent formatter breaks the append chain onto new lines indented by eight spaces,
		// and this check pins that layout.
		assertTrue(expression.contains(System.lineSeparator() + "        .append(\"int\", 7)"), expression);
		assertTrue(serializer.getSimpleNames().contains("ParseException"));

		StringBuilder source = new StringBuilder();
		// The generated class imports only what getImports reports, so any type the expression
		// names without an import would make compilation fail.
		serializer.getImports().forEach(i -> source.append("import ").append(i).append(";\n"));
		source.append("public class Generated implements java.util.concurrent.Callable<Object> {\n")
				.append("public Object call() throws Exception { return ").append(expression).append("; } }\n");
		Path file = dir.resolve("Generated.java");
		Files.writeString(file, source);
		// The compile classpath is only the location that holds org.bson.Document, so the
		// expression can use only the JDK and the types found there.
		String classPath = Path.of(Document.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
		int status = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classPath, "-d", dir.toString(),
				file.toString());
		// Status 0 means the compile succeeded; on failure the full generated source becomes the
		// assertion message.
		assertEquals(0, status, source.toString());

		// The parent loader is the test's loader, so Generated links against the same Document
		// class and the cast below succeeds.
		try (URLClassLoader loader = new URLClassLoader(new java.net.URL[] { dir.toUri().toURL() }, getClass().getClassLoader())) {
			Document built = (Document) ((java.util.concurrent.Callable<?>) loader.loadClass("Generated")
					.getDeclaredConstructor().newInstance()).call();
			// The expected values differ from the input in five places. BsonNull comes back as a
			// plain null, and DBRef and BsonDbPointer both become the same $db/$ref/$id document.
			// A Pattern with CASE_INSENSITIVE and MULTILINE becomes a regular expression with
			// flags "im", and CodeWScope becomes CodeWithScope with a Document scope.
			Document expected = new Document(document);
			expected.put("bnull", null);
			expected.put("ref", new Document("$db", "db").append("$ref", "c").append("$id", id));
			expected.put("ptr", expected.get("ref"));
			expected.put("pattern", new BsonRegularExpression("b", "im"));
			expected.put("oldScoped", new CodeWithScope("h()", new Document("w", 2)));
			// The loop iterates over the original keys, so each input value is checked, and the
			// key is used as the failure message.
			for (String key : document.keySet()) {
				assertEquals(expected.get(key), built.get(key), key);
			}
		}
	}
}
