package t3.utils.format;

/**
 * Represents formatting templates for Symbol values.
 * Encapsulates the string patterns used to wrap symbol values in output,
 * similar to DateFormatTemplate but for Symbol type.
 */
public class SymbolFormatTemplate {
    /**
     * Both parts are final and set only by the private constructor, so a template cannot change
     * after creation.
     */
    private final String prefix;
    private final String suffix;

    /**
     * Private constructor to enforce factory method creation.
     * @param prefix The string to prepend before the symbol value
     * @param suffix The string to append after the symbol value
     */
    private SymbolFormatTemplate(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    /**
     * Creates template for Symbol format with quotes.
     * Example output: Symbol("EUR-USD")
     * @return SymbolFormatTemplate instance
     */
    public static SymbolFormatTemplate forQuotedSymbol() {
        return new SymbolFormatTemplate("Symbol(\"", "\")");
    }

    /**
     * Creates template for Symbol format without quotes.
     * Example output: Symbol(EUR-USD)
     * @return SymbolFormatTemplate instance
     */
    public static SymbolFormatTemplate forSymbol() {
        // This differs from forQuotedSymbol only by the missing quote characters. EUR-USD gives
        // Symbol(EUR-USD) here and Symbol("EUR-USD") there.
        return new SymbolFormatTemplate("Symbol(", ")");
    }

    /**
     * Creates template for quoted string format.
     * Example output: "EUR-USD"
     * @return SymbolFormatTemplate instance
     */
    public static SymbolFormatTemplate forQuotedString() {
        // This drops the Symbol wrapper, so the value prints like any quoted string and the output
        // no longer shows that it was a symbol.
        return new SymbolFormatTemplate("\"", "\"");
    }

    /**
     * Creates template for custom format.
     * @param prefix The prefix before the symbol value
     * @param suffix The suffix after the symbol value
     * @return SymbolFormatTemplate instance
     */
    public static SymbolFormatTemplate create(String prefix, String suffix) {
        // Arguments are stored unchecked, so null parts are kept as null.
        return new SymbolFormatTemplate(prefix, suffix);
    }

    /**
     * Get the prefix string (the part before the symbol value).
     * @return String prefix
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * Get the suffix string (the part after the symbol value).
     * @return String suffix
     */
    public String getSuffix() {
        return suffix;
    }

    @Override
    public String toString() {
        return String.format("SymbolFormatTemplate{prefix='%s', suffix='%s'}", prefix, suffix);
    }
}
