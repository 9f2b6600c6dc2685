package app.di.scoped;

import inject.Provider;

/**
 * Marker interface for providers.
 */
public interface ScopedBinding extends Provider {
}
