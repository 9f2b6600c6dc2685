/*
 * Contract used to fill a FamilyActivity's dependencies in one call.
 */
package app.di;

import com.zenrenix.taxophone.ui.family.FamilyActivity;

public interface FamilyMembersInjector {
  void injectMembers(FamilyActivity instance);
}
