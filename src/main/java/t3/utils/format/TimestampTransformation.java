package t3.utils.format;

/**
 * Controls whether Timestamp values are transformed to DateTime format
 * or kept as Timestamp format.
 */
public enum TimestampTransformation {
    /**
     * Convert timestamps to DateTime format.
     */
    TRANSFORM_TO_DATETIME("Transform timestamps to DateTime format"),
    
    /**
     * Keep timestamps as Timestamp format.
     */
    KEEP_AS_TIMESTAMP("Keep timestamps as Timestamp format");

    private final String description;

    TimestampTransformation(String description) {
        this.description = description;
    }

    /**
     * Get a human-readable description of this transformation mode.
     * @return String description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Check if this transformation should convert to DateTime.
     * @return true if timestamps should be transformed to DateTime, false otherwise
     */
    public boolean shouldTransform() {
        // This is true only for TRANSFORM_TO_DATETIME. It compares the same constant as
        // TimestampFormatTemplate.shouldTransformToDateTime, so the two checks always agree.
        return this == TRANSFORM_TO_DATETIME;
    }
}
