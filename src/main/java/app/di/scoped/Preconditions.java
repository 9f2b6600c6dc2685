package app.di.scoped;

@SuppressWarnings("WeakerAccess")
public abstract class Preconditions {
    /**
     * Reports a required builder field that was left unset, naming the expected type.
     */
    public static void checkBuilderRequirement(Object object, Class clazz) {
        if (object == null) {
            throw new IllegalStateException(clazz.getCanonicalName() + " must be set");
        }
    }

    /**
     * Returns its argument so the check can be used inline in an expression.
     */
    public static Object checkNotNull(Object object) {
        if (null == object) {
            throw new NullPointerException();
        }
        return object;
    }

    /**
     * Same as checkNotNull, but the exception carries the given message.
     */
    public static Object checkNotNullWithMessage(Object object, String message) {
        if (null == object) {
            throw new NullPointerException(message);
        }
        return object;
    }

    /**
     * Throws a NPE with the recommended error message format when a non-nullable component method
     * returns null.
     */
    public static Object checkNonNullComponent(Object object) {
        return checkNotNullWithMessage(object, "Cannot return null from a non-@Nullable component method");
    }

    /**
     * Throws a NPE with DI-recommended error message format when a non-@Nullable module provider
     * method returns null.
     */
    public static Object checkNonNullProvides(Object provided) {
        return checkNotNullWithMessage(provided, "Cannot return null from a non-@Nullable @Provides method");
    }
}
