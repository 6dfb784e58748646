package common;

/**
 * Argument and state checks that fail fast with the given message.
 */
public final class Preconditions {
    public static void checkState(boolean expression, String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Returns the reference, so the check can sit inside an assignment, e.g. x = checkNotNull(y,
     * "y").
     */
    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }
}
