/*
 * Turns a BSON Document into shell-mode JSON through custom converters. Dates become ISO instants,
 * and timestamps become seconds plus increment, or an ISO instant; each is wrapped in its
 * template's prefix and suffix. Symbols go between the symbol template's affixes, and undefined
 * and null are written as their special representations. The three templates are made once per
 * writer and reused by every write call.
 */
package t3.utils.format;

import java.time.Instant;
import java.time.format.DateTimeFormatter;

import com.mongodb.MongoClientSettings;

import org.bson.BsonTimestamp;
import org.bson.Document;
import org.bson.codecs.DocumentCodec;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;

/**
 * Writes documents as JSON in the shell's form, dates, timestamps, symbols, undefined and null through the
 * templates of this package: ISODate("2021-05-27T16:33:07Z"), Timestamp(1614608304, 3), Symbol("EUR").
 */
public class ShellJsonWriter {

	private final DateFormatTemplate dateTemplate = DateFormatTemplate.forIsoDate();
	private final TimestampFormatTemplate timestampTemplate = TimestampFormatTemplate.forTimestamp();
	private final SymbolFormatTemplate symbolTemplate = SymbolFormatTemplate.forQuotedSymbol();

	public String write(Document document, boolean indent) {
		// Each converter writes raw text, so the writer adds no quoting or escaping around the
		// template text.
		JsonWriterSettings settings = JsonWriterSettings.builder().outputMode(JsonMode.SHELL).indent(indent)
				.dateTimeConverter((millis, writer) -> writer.writeRaw(formatDate(millis)))
				.timestampConverter((timestamp, writer) -> writer.writeRaw(formatTimestamp(timestamp)))
				.symbolConverter((symbol, writer) -> writer.writeRaw(symbolTemplate.getPrefix() + symbol + symbolTemplate.getSuffix()))
				.undefinedConverter((undefined, writer) -> writer.writeRaw(SpecialValue.UNDEFINED.getRepresentation()))
				.nullConverter((nothing, writer) -> writer.writeRaw(SpecialValue.NULL.getRepresentation()))
				.build();
		// Encodes through the driver's default codec registry, which decides how each value type
		// inside the document is written.
		return document.toJson(settings, new DocumentCodec(MongoClientSettings.getDefaultCodecRegistry()));
	}

	private String formatDate(long millis) {
		// E.g. 1622133187000 ms gives 2021-05-27T16:33:07Z between the prefix and suffix;
		// ISO_INSTANT adds fraction digits only when the milliseconds are not zero.
		return dateTemplate.getPrefix() + DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(millis)) + dateTemplate.getSuffix();
	}

	private String formatTimestamp(BsonTimestamp timestamp) {
		// When the template asks for a date, only the seconds are shown and the increment is
		// dropped; otherwise Timestamp(1614608304, 3) keeps both as "1614608304, 3".
		String value = timestampTemplate.shouldTransformToDateTime()
				? DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochSecond(timestamp.getTime()))
				: timestamp.getTime() + ", " + timestamp.getInc();
		return timestampTemplate.getPrefix() + value + timestampTemplate.getSuffix();
	}
}
