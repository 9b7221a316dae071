package t3.utils.format;

/**
 * Represents special empty values and their string representations.
 */
public enum SpecialValue {
    /**
     * Represented as "undefined".
     */
    UNDEFINED("undefined"),
    
    /**
     * Represented as "null".
     */
    NULL("null");

    private final String representation;

    SpecialValue(String representation) {
        this.representation = representation;
    }

    /**
     * Get the string representation for this special value.
     * 
     * @return String representation
     */
    public String getRepresentation() {
        return representation;
    }

    /**
     * Get the SpecialValue enum from its string representation.
     * 
     * @param text String text to convert
     * @return SpecialValue enum value
     */
    public static SpecialValue fromString(String text) {
        // Matching is exact and case-sensitive, so "NULL" or " null" do not match. A null text
        // also falls through, because equals(null) is false. Unknown and null input both yield
        // UNDEFINED.
        for (SpecialValue specialValue : values()) {
            if (specialValue.representation.equals(text)) {
                return specialValue;
            }
        }
        // Fallback to undefined if not found
        return UNDEFINED;
    }
}
