package app.di.scoped;

import javax.inject.Provider;

/**
 * Marker interface for providers.
 */
public interface ScopedBinding extends Provider {
}
