/*
 * Tests the pager's height rule through ClickableViewPager with two plain pages whose minimum
 * heights are 120 and 300. Under a wrap-content (AT_MOST) height the pager must take the tallest
 * page, 300. Under an exact height it must keep that height. setUp attaches the pager to a live
 * activity first, because the pages are added only once the pager is attached.
 */
package com.zenrenix.taxophone.view.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import org.robolectric.Robolectric;
import androidx.viewpager.widget.PagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The wrap-content height rule of the pagers, through the select-crew screen's swipe pager
 * (ClickableViewPager, which measures as CustomViewPager does).
 */
@RunWith(RobolectricTestRunner.class)
public class CustomViewPagerTest {

    private ClickableViewPager pager;

    @Before
    public void setUp() {
        // The ViewPager adds its pages only once it is attached to a window.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        pager = new ClickableViewPager(activity, null);
        activity.setContentView(pager);
        // Two pages, so both can be measured for the wrap-content rule.
        pager.setAdapter(new FixedHeightPages(activity, 120, 300));
    }

    @Test
    public void wrapContentTakesTheTallestPage() {
        int width = MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
        // The first pass lets the ViewPager add its pages; the second one measures them.
        pager.measure(width, height);
        // After the second pass the height is the larger of 120 and 300, which fits within the
        // 1000 limit.
        pager.measure(width, height);

        assertEquals(300, pager.getMeasuredHeight());
    }

    @Test
    public void exactHeightIsKept() {
        // An EXACTLY spec of 50 wins even though both pages are taller.
        pager.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(50, MeasureSpec.EXACTLY));

        assertEquals(50, pager.getMeasuredHeight());
    }

    /**
     * Each page is a bare View whose minimum height is its only size, so it measures to that
     * height under a non-exact spec.
     */
    private static class FixedHeightPages extends PagerAdapter {
        private final Context context;
        private final int[] heights;

        FixedHeightPages(Context context, int... heights) {
            this.context = context;
            this.heights = heights;
        }

        @Override
        public int getCount() {
            // One page per given height.
            return heights.length;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View page = new View(context);
            // The page is both added to the container and returned as its own key object.
            page.setMinimumHeight(heights[position]);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The key object is the page view itself, so it can be removed directly.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Identity match works because instantiateItem returns the view it added.
            return view == object;
        }
    }
}
