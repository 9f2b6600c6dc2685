/*
 * Base view that inflates a ViewPager of crew groups backed by a fragment adapter, and turns page
 * scroll state changes into a short vibration and an analytics event. Subclasses call initPager,
 * which inflates the layout and then builds the adapter before the page listener, because
 * initPageListener installs the adapter on the pager. setListener works before or after that,
 * since it forwards to the adapter directly and initAdapter passes on whatever listener is stored.
 * Feedback is throttled by swipeEnabled: the first state change turns it off and an RxJava timer
 * turns it back on 500 ms later.
 */
package app.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;

import analytics.AnalyticsTracker;
import app.chat.CrewGroupPagerAdapter;
import io.reactivex.disposables.Disposable;
import app.log.AppLogger;
import address.model.OrderStep;
import io.reactivex.Completable;
import app.rx.schedulers.IoScheduler;

import java.util.concurrent.TimeUnit;

public abstract class CrewTypePagerView extends OverScrollContainer {
    private static final int SWIPE_UNLOCK_DELAY_MS = 500;

    protected ViewPager pager;
    protected TabLayout indicator;
    protected CrewTypePagerView.CrewGroupListener listener;
    protected CrewGroupPagerAdapter adapter;
    protected CrewType crewType;
    /**
     * Handle of the most recent re-enable timer; each new schedule overwrites it.
     */
    protected Disposable disposable;
    /**
     * Holds the last scroll state reported by the pager (idle, dragging or settling), not a page
     * index.
     */
    protected int selectedPage;
    private Vibrator vibrator;
    /**
     * true while feedback may fire; false during the 500 ms window after a swipe.
     */
    private boolean swipeEnabled = true;

    public CrewTypePagerView(Context context) {
        super(context);
    }

    public CrewTypePagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(CrewTypePagerView.CrewGroupListener listener) {
        this.listener = listener;
        if (adapter != null) {
            adapter.setListener(listener);
        }
    }

    public void setIndicator(TabLayout indicator) {
        this.indicator = indicator;
    }

    public void setSelectedCrewType(CrewType crewType) {
        this.crewType = crewType;
    }

    protected void initPager() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.layout_crew_group_detail_info_pager_view, this, true);
        pager = view.findViewById(R.id.crew_types_pager);
        // The system service can be null, which vibrateBriefly checks before use.
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        initAdapter();
        initPageListener();
        // With clip-to-padding off, neighbouring pages can show inside the pager's padding,
        // separated by the resource-defined page margin.
        pager.setClipToPadding(false);
        int margin = (int) getContext().getResources().getDimension(R.dimen.crew_groups_page_margin);
        pager.setPageMargin(margin);
        applyOverScrollMode(pager);
    }

    /**
     * Needs an AppCompatActivity context for its support fragment manager; with any other context
     * the adapter stays null and the pager is given no adapter.
     */
    protected void initAdapter() {
        Context context = getContext();
        if (context instanceof AppCompatActivity) {
            FragmentActivity activity = (AppCompatActivity) context;
            adapter = new CrewGroupPagerAdapter(
                activity.getSupportFragmentManager()
            );
            // The listener may still be null here; a later setListener call forwards it to this
            // adapter.
            adapter.setListener(listener);
        }
    }

    protected void initPageListener() {
        ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {}
            // Runs on every scroll state change, so a single swipe reports several states; the
            // swipeEnabled throttle collapses them into one piece of feedback.
            @Override
            public void onPageScrollStateChanged(int state) {
                selectedPage = state;
                handleSwipe();
            }
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
        };
        pager.addOnPageChangeListener(onPageChangeListener);
        pager.setAdapter(adapter);
    }

    /**
     * Treats the TabLayout's first child as the strip holding one view per tab. The loop bound
     * stops one short, so tabs 0 to n-2 get a 12 px end margin (raw pixels, not dp) and are
     * disabled against taps, while the last tab keeps its defaults; with one or no tab nothing
     * changes.
     */
    protected void styleIndicatorTabs() {
        if (indicator != null) {
            final ViewGroup tabStrip = (ViewGroup) indicator.getChildAt(0);
            for (int i = 0; i < tabStrip.getChildCount() - 1; i++) {
                final View child = tabStrip.getChildAt(i);
                ViewGroup.MarginLayoutParams layoutParams = ((LinearLayout.LayoutParams) child.getLayoutParams());
                layoutParams.setMarginEnd(12);
                child.setLayoutParams(layoutParams);
                child.setEnabled(false);
            }
            indicator.requestLayout();
        }
    }

    /**
     * Only the first call inside a window acts: it clears the flag, vibrates if attached, logs
     * on_crew_group_swipe with an empty bundle and schedules the re-enable; later calls do nothing
     * until the timer fires.
     */
    private void handleSwipe() {
        if (swipeEnabled) {
            swipeEnabled = false;
            if (isAttachedToWindow()) {
                vibrateBriefly();
            }
            AnalyticsTracker.getInstance().logEventWithBundle("on_crew_group_swipe", new Bundle());
            scheduleSwipeReenable();
        }
    }

    // swipe feedback is allowed again once the delay has passed
    private void scheduleSwipeReenable() {
        // The timer runs and delivers on the IO scheduler, so enableSwipe writes the flag off the
        // main thread; a timer error goes to the app logger and leaves feedback disabled.
        disposable = Completable.timer(SWIPE_UNLOCK_DELAY_MS, TimeUnit.MILLISECONDS)
                .subscribeOn(IoScheduler.io())
                .observeOn(IoScheduler.io())
                .subscribe(
                        this::enableSwipe,
                        AppLogger.getInstance()::logException
                );
    }

    private void enableSwipe() {
        swipeEnabled = true;
    }

    private void vibrateBriefly() {
        if (vibrator != null && vibrator.hasVibrator()) {
            vibrator.vibrate(15L);
        }
    }

    /**
     * Callbacks a host implements; here the listener is only stored and handed to the adapter.
     */
    public interface CrewGroupListener {
        void onSwipeCompleted();
        void onSwipeChanged(boolean reachedLeftEdge, boolean reachedRightEdge);
        void onCrewTypeSelected(OrderStep crewTypeFrom);
        void onCloseRequested();
    }
}
