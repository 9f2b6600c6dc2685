/*
 * Declares the presenter of the guides screen. It runs in a GuideMode, binds to a GuidesScreen and
 * opens a guides fragment in an activity. It tells its listener when the guides close, and gets a
 * FragmentManager from that listener.
 */
package com.zenrenix.taxophone.ui.guides;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import base.BaseView;

public interface GuidesView extends BaseView {

    void reload();

    void stop();

    GuideMode getMode();

    void setMode(GuideMode guideMode);

    void openScreen(AppCompatActivity activity, Class<?> guidesFragmentClass);

    GuidesCallback getListener();

    void setListener(GuidesCallback guidesCallback);

    void setActive(boolean isActive);

    void trackOpen();

    void bindView(GuidesScreen view);

    void bind();

    void injectDependencies();

    /**
     * The listener supplies the FragmentManager and hears when the guides are closed.
     */
    interface GuidesCallback {
        void onGuidesClosed();

        FragmentManager getManager();
    }

    enum GuideMode {
        AUTO, MANUAL, UNKNOWN
    }
}
