package t3.utils.w;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

/**
 * Parses the ISO-8601 dates of extended JSON.
 */
public class DateParser {

	/** The instant of an ISO-8601 date-time with an offset ("2024-01-02T03:04:05.678Z"), or null. */
	public static Instant parseInstant(String text) {
		try {
			return OffsetDateTime.parse(text).toInstant();
		} catch (DateTimeParseException e) {
			return null;
		}
	}
}
