package t3.common.oidc;

/**
 * Holds any value, including null. Result.isFailure is true only for this type.
 */
public final class Failure extends Result {

    private final Object value;

    public Failure(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
