/*
 * Caches the first value produced by a delegate provider and returns it on every later get. A
 * private sentinel marks the unresolved state, so even a null result counts as resolved.
 * Double-checked locking on the volatile instance field means only the first caller runs the
 * delegate. of returns an already scoped provider unchanged instead of wrapping it twice.
 */
package app.di.scoped;

import javax.inject.Provider;

public final class ScopedProvider implements Provider {
    private static final Object UNINITIALIZED = new Object();
    private volatile Provider provider;
    private volatile Object instance = UNINITIALIZED;

    private ScopedProvider(Provider delegate) {
        this.provider = delegate;
    }

    public static Provider of(Provider delegate) {
        Preconditions.checkNotNull(delegate);
        if (delegate instanceof ScopedProvider) {
            return delegate;
        }
        return new ScopedProvider(delegate);
    }

    private static Object checkNotRecursive(Object oldValue, Object newValue){
        if (oldValue != UNINITIALIZED && oldValue != newValue) {
            throw new IllegalStateException(
                    "Scoped provider was invoked recursively returning "
                            + "different results: "
                            + oldValue
                            + " & "
                            + newValue
                            + ". This is likely due to a circular dependency.");
        }
        return newValue;
    }

    @Override
    public Object get() {
        Object result = instance;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                result = instance;
                if (result == UNINITIALIZED) {
                    result = provider.get();
                    // A delegate that re-enters get on the same thread stores its own result
                    // first, so a differing outer result throws here; the delegate is released
                    // once resolved.
                    instance = checkNotRecursive(instance, result);
                    provider = null;
                }
            }
        }
        return result;
    }
}
