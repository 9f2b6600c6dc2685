/*
 * Contract for filling a SharingScreen's dependencies; SharingScreenInjectorFactory returns it.
 */
package app.di;

import app.sharing.SharingScreen;

public interface TransactionMembersInjector {
  void injectMembers(SharingScreen instance);
}
