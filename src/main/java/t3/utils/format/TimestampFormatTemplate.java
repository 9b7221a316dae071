package t3.utils.format;

/**
 * Represents formatting templates for Timestamp values.
 * Encapsulates the string patterns used to wrap timestamp values in output,
 * along with the transformation behavior.
 */
public class TimestampFormatTemplate {
    /**
     * All fields are final and set once by the private constructor, so a template never changes
     * after it is built.
     */
    private final String prefix;
    private final String suffix;
    private final TimestampTransformation transformation;

    /**
     * Private constructor to enforce factory method creation.
     * @param prefix The string to prepend before the timestamp value
     * @param suffix The string to append after the timestamp value
     * @param transformation Whether to transform to DateTime or keep as Timestamp
     */
    private TimestampFormatTemplate(String prefix, String suffix, TimestampTransformation transformation) {
        this.prefix = prefix;
        this.suffix = suffix;
        this.transformation = transformation;
    }

    /**
     * Creates template for timestamp format.
     * Example output: Timestamp(1614608304, 3)
     * @return TimestampFormatTemplate instance
     */
    public static TimestampFormatTemplate forTimestamp() {
        return new TimestampFormatTemplate("Timestamp(", ")", TimestampTransformation.KEEP_AS_TIMESTAMP);
    }

    /**
     * Creates template for timestamp document format.
     * Example output: Timestamp({ t: 1614608304 })
     * @return TimestampFormatTemplate instance
     */
    public static TimestampFormatTemplate forTimestampDocument() {
        return new TimestampFormatTemplate("Timestamp({ t: ", " })", TimestampTransformation.KEEP_AS_TIMESTAMP);
    }

    /**
     * Creates template for Extended JSON timestamp format.
     * Example output: { "$timestamp" : { "t" : 1614608304 } }
     * @return TimestampFormatTemplate instance
     */
    public static TimestampFormatTemplate forTimestampExtendedJson() {
        return new TimestampFormatTemplate("{ \"$timestamp\" : { \"t\" : ", " } }", TimestampTransformation.KEEP_AS_TIMESTAMP);
    }

    /**
     * Creates template for datetime format (quoted).
     * Example output: "2021-05-27T16:33:07Z"
     * @return TimestampFormatTemplate instance
     */
    public static TimestampFormatTemplate forQuotedDateTime() {
        // This is the only built-in factory that converts. The quotes wrap the converted date-time
        // text, not the raw seconds value.
        return new TimestampFormatTemplate("\"", "\"", TimestampTransformation.TRANSFORM_TO_DATETIME);
    }

    /**
     * Creates template for custom format.
     * @param prefix The prefix before the timestamp value
     * @param suffix The suffix after the timestamp value
     * @param transformation Whether to transform to DateTime or keep as Timestamp
     * @return TimestampFormatTemplate instance
     */
    public static TimestampFormatTemplate create(String prefix, String suffix, TimestampTransformation transformation) {
        // Nothing is checked, so a null prefix, suffix or transformation is stored as given.
        return new TimestampFormatTemplate(prefix, suffix, transformation);
    }

    /**
     * Get the prefix string (the part before the timestamp value).
     * @return String prefix
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * Get the suffix string (the part after the timestamp value).
     * @return String suffix
     */
    public String getSuffix() {
        return suffix;
    }

    /**
     * Get the transformation behavior for this template.
     * @return TimestampTransformation enum value
     */
    public TimestampTransformation getTransformation() {
        return transformation;
    }

    /**
     * Check if this template transforms to DateTime format.
     * @return true if should transform to DateTime, false to keep as Timestamp
     */
    public boolean shouldTransformToDateTime() {
        // Only TRANSFORM_TO_DATETIME returns true. A null transformation, which create accepts,
        // returns false, so it behaves like keeping the timestamp.
        return transformation == TimestampTransformation.TRANSFORM_TO_DATETIME;
    }

    @Override
    public String toString() {
        // %s prints null values as "null", so this also works for templates built with null parts.
        return String.format("TimestampFormatTemplate{prefix='%s', suffix='%s', transformation=%s}",
                           prefix, suffix, transformation);
    }
}
