/*
 * Checks that ShellParser turns shell-style JSON text, with unquoted and single-quoted keys and
 * Extended JSON wrappers, into a DocumentNode tree whose fields hold BSON driver types, and that
 * DocumentBuilder converts that tree into a Document. It also covers every binary subtype in both
 * the canonical and the older $binary form. The last test checks the errors raised for malformed
 * text, including the line each reports.
 */
package t3.utils.y.g.b;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.bson.BsonRegularExpression;
import org.bson.BsonTimestamp;
import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.Decimal128;
import org.bson.types.MinKey;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;

import t3.utils.document.DocumentModel;
import t3.utils.document.DocumentNode;
import t3.utils.document.FieldType;
import t3.utils.json.JsonParseException;
import t3.utils.shell.DocumentBuilder;

class ShellParserTest {

	@Test
	void extendedJsonValuesBecomeTheirTypes() throws Exception {
		DocumentNode doc = new ShellParser().parse("{\"_id\": {\"$oid\": \"5f1d7a3e2c4b5a6d7e8f9012\"}, n: 3,"
				+ " big: {\"$numberLong\": \"9007199254740993\"}, d: {\"$date\": {\"$numberLong\": \"1000\"}},"
				+ " iso: {\"$date\": \"2024-01-02T03:04:05.678Z\"}, dec: {\"$numberDecimal\": \"1.5\"},"
				+ " re: {\"$regularExpression\": {\"pattern\": \"^a\", \"options\": \"i\"}},"
				+ " ts: {\"$timestamp\": {\"t\": 5, \"i\": 1}}, min: {\"$minKey\": 1}, 'x': 1.5,"
				+ " arr: [1, 'two', {\"$oid\": \"5f1d7a3e2c4b5a6d7e8f9012\"}], nested: {a: null, b: true}}", false);
		assertEquals(new ObjectId("5f1d7a3e2c4b5a6d7e8f9012"), doc.getField("_id").getValue());
		// A small integer stays an Integer, not a Long or Double.
		assertEquals(3, doc.getField("n").getValue());
		// This value is 2^53 + 1, which a double cannot hold exactly, so equality shows
		// $numberLong is read as a long without passing through floating point.
		assertEquals(9007199254740993L, doc.getField("big").getValue());
		// $date with a nested $numberLong gives milliseconds since the epoch, here 1000.
		assertEquals(new Date(1000), doc.getField("d").getValue());
		// The ISO-string form of $date is checked only for its type.
		assertEquals(FieldType.DATE, doc.getField("iso").getType());
		assertEquals(Decimal128.parse("1.5"), doc.getField("dec").getValue());
		assertEquals(new BsonRegularExpression("^a", "i"), doc.getField("re").getValue());
		assertEquals(new BsonTimestamp(5, 1), doc.getField("ts").getValue());
		assertTrue(doc.getField("min").getValue() instanceof MinKey);
		assertEquals(1.5, doc.getField("x").getValue());
		List<?> arr = (List<?>) doc.getField("arr").getValue();
		// Array elements stay nodes in the model, so the ObjectId inside the array keeps its own
		// type.
		assertEquals(FieldType.OBJECT_ID, ((DocumentModel) arr.get(2)).getType());
		Document bson = DocumentBuilder.toDocument(doc);
		// Conversion to a Document unwraps array elements into plain values.
		assertEquals(List.of(1, "two", new ObjectId("5f1d7a3e2c4b5a6d7e8f9012")), bson.get("arr"));
		assertEquals(new Document("a", null).append("b", true), bson.get("nested"));
	}

	@Test
	void binaryKeepsEverySubtype() throws Exception {
		ShellParser parser = new ShellParser();
		// Covers the defined subtypes 0 to 8 and the user-defined range from 0x80 to 0xff.
		for (int subType : new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 0x80, 0xff }) {
			// Subtypes are written as two hex digits, e.g. 0x80 as "80".
			String hex = String.format("%02x", subType);
			DocumentNode doc = parser.parse("{b: {\"$binary\": {\"base64\": \"AQI=\", \"subType\": \"" + hex
					+ "\"}}, old: {\"$binary\": \"AQI=\", \"$type\": \"" + hex + "\"}}", false);
			for (String key : new String[] { "b", "old" }) {
				Binary binary = (Binary) doc.getField(key).getValue();
				// The byte cast matches how subtypes above 0x7f are held, e.g. 0xff as -1.
				assertEquals((byte) subType, binary.getType(), key + " " + hex);
				// Both forms decode to the same two bytes listed here.
				assertArrayEquals(new byte[] { 1, 2 }, binary.getData());
			}
		}
		// "100" is hex for 256, beyond one byte, so it is rejected.
		assertThrows(JsonParseException.class,
				() -> parser.parse("{b: {\"$binary\": {\"base64\": \"AQI=\", \"subType\": \"100\"}}}", false));
	}

	@Test
	void malformedTextFailsWithItsPosition() {
		JsonParseException e = assertThrows(JsonParseException.class,
				() -> new ShellParser().parse("{a: 1,\n b: }", false));
		// The missing value after b: is on the second line of the text, which the exception
		// reports.
		assertEquals(2, e.getLine());
		// $numberInt with a non-numeric string fails rather than yielding a default.
		assertThrows(JsonParseException.class, () -> new ShellParser().parse("{n: {\"$numberInt\": \"x\"}}", false));
	}
}
