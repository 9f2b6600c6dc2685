package app.di;

import app.network2.AllaLinApiProvider;

/**
 * Fills a AllaLinApiProvider; OrderedInjectorFactory returns this type.
 */
public interface SomeMembersInjector {
  void injectMembers(AllaLinApiProvider instance);
}
