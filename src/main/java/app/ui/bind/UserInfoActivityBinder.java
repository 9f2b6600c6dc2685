/*
 * These setters inject the profile activity's dependencies. The method names do not match what
 * they set, so rely on the parameter types.
 */
package app.ui.bind;

import com.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import com.zenrenix.taxophone.ui.user_info.UserInfoView;

/**
 * Sets the injected members of UserInfoActivity: its presenter and its view.
 */
public abstract class UserInfoActivityBinder {
    /**
     * This sets the activity's presenter field.
     */
    public static void setCurrentPanel(UserInfoActivity activity, UserInfoView presenter) {
        activity.presenter = presenter;
    }

    /**
     * This sets the activity's view field.
     */
    public static void setCurrentSection(UserInfoActivity activity, TopBarListener view) {
        activity.view = view;
    }
}
