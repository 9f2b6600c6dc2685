package com.zenrenix.taxophone.ui.guides;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Display contract for guide pages; the content view fills each page by its position.
 */
public interface GuidesScreen {

    interface GuideContentView {
        /**
         * forceUpdate asks for a fresh image load instead of reusing one loaded earlier.
         */
        void loadImage(String url, ImageView imageView, ProgressBar progressPath, boolean forceUpdate);

        void bindTitle(int position, TextView titleTextView);

        void bindText(int position, TextView titleTextView);

        /**
         * The image of the page at this position, or null when it has none.
         */
        String getImageUrl(int position);
    }

    void next();

    void setNextButton(boolean hasGuides, Function1<? super Integer, Unit> clickHandler);

    void setScrollHandler(Function0<Unit> scrollHandler);

    void setDismissButton(Function0<Unit> clickHandler);

    /**
     * items is the number of guide pages the pager shows.
     */
    void setupPager(GuideContentView contentView, FragmentManager childFragmentManager, int items);
}
