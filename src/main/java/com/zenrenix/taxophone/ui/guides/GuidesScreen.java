package com.zenrenix.taxophone.ui.guides;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import callback.BooleanCallback;
import callback.ClickHandler;

/**
 * Display contract for guide pages; the content view fills each page by its position.
 */
public interface GuidesScreen {

    interface GuideContentView {
        /**
         * forceUpdate asks for a fresh image load instead of reusing one loaded earlier.
         */
        void loadImage(String url, ImageView imageView, ProgressBar progressPath, boolean forceUpdate);

        void setTitleText(int position, TextView titleTextView);

        void setDescription(int position, TextView titleTextView);

        /**
         * Takes a resource id and returns the text to show for it.
         */
        String getText(int defaultText);
    }

    void next();

    void setAcceptButtonState(boolean isVisible, BooleanCallback callback);

    void setNextListener(ClickHandler clickHandler);

    void setDismissButton(ClickHandler clickHandler);

    /**
     * alphaAnimation is passed as an int value for the fade used when the content is shown.
     */
    void showContent(GuideContentView contentView, FragmentManager childFragmentManager, int alphaAnimation);
}
