/*
 * Contract declaring one inject method for a SharingActivity instance.
 */
package app.di;

import com.zenrenix.taxophone.ui.sharing.SharingActivity;

public interface SharingMembersInjector {
  void inject(SharingActivity instance);
}
