package settings;

import com.zenrenix.taxophone.ui.settings.SettingsActivity;
import com.zenrenix.taxophone.ui.settings.SettingsItemsView;
import com.zenrenix.taxophone.ui.settings.SettingsView;

/**
 * Field setters for the settings activity; the settings view type is the activity's presenter.
 */
public abstract class SettingsActivityInjector {
	public static void setPresenter(SettingsActivity activity, SettingsView presenter) {
		activity.presenter = presenter;
	}

	public static void setView(SettingsActivity activity, SettingsItemsView view) {
		activity.view = view;
	}
}
