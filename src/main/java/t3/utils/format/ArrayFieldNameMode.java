package t3.utils.format;

/**
 * Mode for handling field names of array elements.
 */
public enum ArrayFieldNameMode {
    /**
     * Include field names even for array elements.
     */
    INCLUDE_ARRAY_FIELD_NAMES("Include field names even for array elements"),
    
    /**
     * Omit field names for array elements.
     */
    OMIT_ARRAY_FIELD_NAMES("Omit field names for array elements");

    private final String description;

    ArrayFieldNameMode(String description) {
        this.description = description;
    }

    /**
     * Get a human-readable description of this mode.
     * @return String description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Check if this mode includes array field names.
     * @return true if field names should be included for array elements
     */
    public boolean shouldUseArrayFieldNames() {
        // Identity comparison works because enum constants are singletons. Any constant added
        // later counts as omitting field names unless this check is changed.
        return this == INCLUDE_ARRAY_FIELD_NAMES;
    }
}
