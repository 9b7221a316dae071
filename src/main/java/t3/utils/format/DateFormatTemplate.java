package t3.utils.format;

/**
 * Represents formatting templates for Date values.
 * Encapsulates the string patterns used to wrap date values in output.
 */
public class DateFormatTemplate {
    /**
     * Both parts are final and set only by the private constructor, so a template cannot change
     * after creation.
     */
    private final String prefix;
    private final String suffix;

    /**
     * Private constructor to enforce factory method creation.
     * @param prefix The string to prepend before the date value
     * @param suffix The string to append after the date value
     */
    private DateFormatTemplate(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    /**
     * Creates template for ISODate format.
     * Example output: ISODate("2021-05-27T16:33:07Z")
     * @return DateFormatTemplate instance
     */
    public static DateFormatTemplate forIsoDate() {
        // The quotes sit inside the parentheses, so the date is emitted as a quoted string. For
        // example, 2021-05-27T16:33:07Z becomes ISODate("2021-05-27T16:33:07Z").
        return new DateFormatTemplate("ISODate(\"", "\")");
    }

    /**
     * Creates template for custom format.
     * @param prefix The prefix before the date value
     * @param suffix The suffix after the date value
     * @return DateFormatTemplate instance
     */
    public static DateFormatTemplate create(String prefix, String suffix) {
        // Arguments are stored unchecked, so a null prefix or suffix is kept as null.
        return new DateFormatTemplate(prefix, suffix);
    }

    /**
     * Get the prefix string (the part before the date value).
     * @return String prefix
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * Get the suffix string (the part after the date value).
     * @return String suffix
     */
    public String getSuffix() {
        return suffix;
    }

    @Override
    public String toString() {
        return String.format("DateFormatTemplate{prefix='%s', suffix='%s'}", prefix, suffix);
    }
}
