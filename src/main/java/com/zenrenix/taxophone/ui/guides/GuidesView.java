package com.zenrenix.taxophone.ui.guides;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import mvp.BaseView;

/**
 * View for the guide screens; the mode tells auto-shown guides from ones the user opened.
 */
public interface GuidesView extends BaseView {

    void onNextClicked();

    void dismiss();

    GuideMode getGuideMode();

    void setGuideMode(GuideMode guideMode);

    void openScreen(AppCompatActivity activity, Class<?> guidesFragmentClass);

    void setCallback(GuidesCallback guidesCallback);

    void setDismissible(boolean isDismissible);

    void showError();

    interface GuidesCallback {
        void onBackPressed();

        /**
         * Gives the view the fragment manager it should use to host guide fragments.
         */
        FragmentManager getFragmentManager();
    }

    enum GuideMode {
        /**
         * UNKNOWN stands for a mode that has not been set.
         */
        AUTO, MANUAL, UNKNOWN
    }
}
