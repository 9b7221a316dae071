/*
 * Converts options from a shell query into MongoDB driver types: a collation document becomes a
 * Collation and a hint becomes a BsonValue. Malformed input is reported as a QueryParseException.
 */
package t3.utils;

import java.util.Optional;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;
import org.bson.Document;

import com.mongodb.MongoClientSettings;
import com.mongodb.client.model.Collation;

/**
 * Reads the cursor options of a query written in the shell.
 */
public class QueryOptionParser {

	public static Collation parseCollation(Document collation) throws QueryParseException {
		try {
			// An absent key gives null, and the builder leaves that setting unset; a value of the
			// wrong type throws ClassCastException, which the catch below handles.
			return Collation.builder().locale(collation.getString("locale"))
					.caseLevel(collation.getBoolean("caseLevel"))
					.collationCaseFirst(collation.containsKey("caseFirst")
							? com.mongodb.client.model.CollationCaseFirst.fromString(collation.getString("caseFirst")) : null)
					.collationStrength(collation.containsKey("strength")
							? com.mongodb.client.model.CollationStrength.fromInt(((Number) collation.get("strength")).intValue()) : null)
					.numericOrdering(collation.getBoolean("numericOrdering"))
					.collationAlternate(collation.containsKey("alternate")
							? com.mongodb.client.model.CollationAlternate.fromString(collation.getString("alternate")) : null)
					.collationMaxVariable(collation.containsKey("maxVariable")
							? com.mongodb.client.model.CollationMaxVariable.fromString(collation.getString("maxVariable")) : null)
					.normalization(collation.getBoolean("normalization"))
					.backwards(collation.getBoolean("backwards")).build();
		} catch (RuntimeException e) {
			// Any runtime failure is rethrown with the collation as JSON; only the cause's message
			// is kept.
			throw new QueryParseException("Invalid collation " + collation.toJson() + ": " + e.getMessage());
		}
	}

	/** The "hint" option: an index name or an index key document. */
	public static Optional<BsonValue> parseHint(Document options) throws QueryParseException {
		// A String names an index, and a Document is an index key pattern encoded with the default
		// codec registry. A missing hint gives empty, and any other type, such as a number, is
		// rejected.
		Object hint = options.get("hint");
		if (hint instanceof String) {
			return Optional.of(new BsonString((String) hint));
		}
		if (hint instanceof Document) {
			return Optional.of(((Document) hint).toBsonDocument(BsonDocument.class, MongoClientSettings.getDefaultCodecRegistry()));
		}
		if (hint == null) {
			return Optional.empty();
		}
		throw new QueryParseException("Invalid hint " + hint);
	}
}
