package t3.common.oidc;

/**
 * Success variant of Result, holding one value fixed at construction.
 */
public final class Success extends Result {

    private final Object value;

    public Success(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
