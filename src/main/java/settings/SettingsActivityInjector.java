package settings;

import com.zenrenix.taxophone.ui.settings.SettingsActivity;
import com.zenrenix.taxophone.ui.settings.SettingsItemsView;
import com.zenrenix.taxophone.ui.settings.SettingsView;

/**
 * Field setters for the settings activity; the parameter named presenter is stored as the settings
 * view.
 */
public abstract class SettingsActivityInjector {
	public static void setPresenter(SettingsActivity activity, SettingsView presenter) {
		activity.settingsView = presenter;
	}

	public static void setView(SettingsActivity activity, SettingsItemsView view) {
		activity.settingsItemsView = view;
	}
}
