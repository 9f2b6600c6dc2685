/*
 * Keeps a navigation-block flag and a settings-dialog timeout in PreferencesStore. Clearing the
 * block removes its key rather than writing false, so a later read sees no stored value at all.
 */
package location;

import app.prefs.PreferencesStore;

public abstract class NavigationBlockSettings {

  public static void setNavigationBlocked() {
    PreferencesStore.putBoolean("block_aut0_navigation", true);
  }

  public static void clearNavigationBlock() {
    PreferencesStore.removeKey("block_aut0_navigation");
  }

  public static boolean isNavigationBlocked() {
    return PreferencesStore.getBoolean("block_aut0_navigation");
  }

  public static void setSettingsDialogTimeout(long timeout) {
    PreferencesStore.putLong("SettingsDialogTimeout", timeout);
  }

  public static long getSettingsDialogTimeout() {
    return PreferencesStore.getLongOrMinusOne("SettingsDialogTimeout");
  }
}
