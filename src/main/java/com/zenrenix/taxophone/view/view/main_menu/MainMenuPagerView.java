/*
 * Hosts the main-menu ViewPager and builds its adapter from the work mode and the page listeners
 * stored beforehand, so setWorkMode and the listener setters must precede onAttached, and methods
 * that use pagerAdapter need it to have run with a mode set. Page selections go from a ViewPager
 * listener into pageSelectSubject, are debounced 100 ms and reach onPageSelected, which tells the
 * listener, marks the active page and feeds tabSelectSubject. That subject, debounced 250 ms,
 * drives onTabChanged, which picks an analytics action from the page position and the payment,
 * requirements and order flags. release disposes both subscriptions.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import appstate.PaymentManager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import analytics.AnalyticsTracker;

import app.chat.MainMenuPagerAdapter2;
import app.chat.MainMenuPagerAdapter;
import app.chat.MenuPagerAdapter;
import app.order.OrderController;
import app.widget.OverScrollContainer;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.view.SmoothScrollableViewPager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.subjects.PublishSubject;

import requirements.RequirementsRepository;

public class MainMenuPagerView extends OverScrollContainer {
    /**
     * Raw page selections from the ViewPager listener, consumed debounced by subscribePageChanges.
     */
    private final PublishSubject pageSelectSubject = PublishSubject.create();
    /**
     * Tab selections from onPageSelected and setSelectedPage, consumed debounced by
     * subscribeScrollChanges.
     */
    private final PublishSubject tabSelectSubject = PublishSubject.create();
    /**
     * Null until setWorkMode; while null, onAttached builds no adapter.
     */
    private com.zenrenix.taxophone.view.view.main_menu.MainMenuPagerView.PagerMode workMode;
    private PagerListener listener;
    private SmoothScrollableViewPager pager;
    private MainMenuPagerAdapter pagerAdapter;

    private io.reactivex.disposables.Disposable pageChangeSubscription;
    private io.reactivex.disposables.Disposable scrollSubscription;

    private PaymentMenuView.PaymentMenuListener paymentOptionsListener;
    private MenuSelectRequirementsListView.MenuSelectRequirementsListener requirementsViewListener;
    private MenuSelectPreOrderView.MenuSelectPreOrderListener preOrderListener;
    private MenuSelectRequirementsTabsView.MenuListener requirementsListListener;

    /**
     * Forces a fresh adapter on the next updatePagerAdapter even when its type already matches;
     * cleared once that adapter is built.
     */
    private boolean adapterNeedsRebuild;

    public MainMenuPagerView(Context context) {
        super(context);
        initPager();
    }

    /**
     * Both subscriptions are started here, once per view, and last until release.
     */
    private void initPager() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View container = inflater.inflate(R.layout.layout_main_activity_menu_pager, this, true);
        pager = container.findViewById(R.id.menu_pager);

        subscribePageChanges();
        subscribeScrollChanges();

        applyOverScrollMode(pager);
    }

    /**
     * Without a listener nothing happens here, not even the tab subject or the active-page update.
     */
    private void onPageSelected(Integer p) {
        if (listener != null) {
            listener.onTabSelected(p);
            tabSelectSubject.onNext(p);

            updateActiveTabs(p);
        }
    }

    private ViewPager.OnPageChangeListener getFastPageChangeListener() {
        return new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageSelectSubject.onNext(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
    }

    /**
     * FAST, also the default branch, uses MainMenuPagerAdapter2 with the payment and
     * requirements-tabs listeners; FULL uses MenuPagerAdapter with the payment, requirements-list
     * and pre-order listeners. The listener fields are read only when an adapter is constructed
     * here, so later setter calls need a mode change or markPagerForRebuild.
     */
    private void updatePagerAdapter() {
        switch (workMode) {
            default:
            case FAST:
                if (!(pagerAdapter instanceof MainMenuPagerAdapter2) || adapterNeedsRebuild) {
                    pagerAdapter = new MainMenuPagerAdapter2(getContext(),
                            paymentOptionsListener, requirementsListListener);
                    pager.setAdapter(pagerAdapter);
                    adapterNeedsRebuild = false;
                }
                // Data is refreshed on every call, whether or not the adapter was replaced.
                pagerAdapter.notifyDataSetChanged();

                pager.addOnPageChangeListener(getFastPageChangeListener());
                break;
            case FULL:
                if (!(pagerAdapter instanceof MenuPagerAdapter) || adapterNeedsRebuild) {
                    pagerAdapter = new MenuPagerAdapter(getContext(),
                            paymentOptionsListener,
                            requirementsViewListener,
                            preOrderListener);
                    pager.setAdapter(pagerAdapter);
                    adapterNeedsRebuild = false;
                }
                pagerAdapter.notifyDataSetChanged();

                pager.addOnPageChangeListener(getFastPageChangeListener());
                break;
        }
    }

    /**
     * Marks only the page at position active; null entries are skipped and an out-of-range
     * position leaves every page inactive.
     */
    private void updateActiveTabs(final int position) {
        List<BaseMenuItemView> views = pagerAdapter.getPages();

        if (!(views == null || views.isEmpty())) {
            for (int i = 0, len = views.size(); i < len; ++i) {
                BaseMenuItemView view = views.get(i);
                if (view != null) {
                    view.setActive(i == position);
                }
            }
        }
    }

    private void handleFirstAction() {
        AnalyticsTracker.getInstance().logErrorEvent();
    }

    /**
     * Analytics is switched on only while the payment page's list is active.
     */
    private void handleSecondAction() {
        AnalyticsTracker.getInstance().setAnalyticsEnabled(hasActivePaymentOptions());
    }

    private void handleThirdAction() {
        AnalyticsTracker.getInstance().flushPendingEvents();
    }

    /**
     * Reads the cash, update and delivery flags once, then picks at most one analytics action from
     * the page position. With payment enabled, the selectedPage position with cash allowed
     * switches analytics by hasActivePaymentOptions, and at firstPageFlag the requirements tab
     * decides.
     */
    private void onTabChanged(int position) {
        boolean isCashAllowed = PaymentManager.getInstance().isCashAllowedNow();
        boolean needUpdate = RequirementsRepository.getInstance().needsUpdate();
        boolean isDelivery = OrderController.getInstance().isDelivery();

        if (OrderController.getInstance().isPaymentEnabled()) {
            if (position == pagerAdapter.selectedPage && isCashAllowed) {
                handleSecondAction();
            } else if (position == pagerAdapter.firstPageFlag) {
                int selectedTabPosition = getMenuRequirementsAndPreOrderTimeViewTabIdx();

                // Tab 0: a pending update flushes events, else delivery logs an error event; tab
                // 1: delivery logs an error event; any other tab does nothing.
                switch (selectedTabPosition) {
                    case 0:
                        if (needUpdate) {
                            handleThirdAction();
                            return;
                        } else if (isDelivery) {
                            handleFirstAction();
                            return;
                        }
                        break;
                    case 1:
                        if (isDelivery) {
                            handleFirstAction();
                            return;
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (OrderController.getInstance().isMultiAddressEnabled()) {
            // With multi-address instead, checks run in this order and the first match wins: cash
            // on selectedPage, a pending update on firstPageFlag, then delivery on pagerMode.
            if (position == pagerAdapter.selectedPage && isCashAllowed) {
                handleSecondAction();
                return;
            }

            if (position == pagerAdapter.firstPageFlag && needUpdate) {
                handleThirdAction();
                return;
            }

            if (position == pagerAdapter.pagerMode && isDelivery) {
                handleFirstAction();
                return;
            }
        }
    }

    private void subscribePageChanges() {
        // Page selections are debounced by 100 ms and delivered on the main thread, so
        // fast swipes fire only once.
        pageChangeSubscription = pageSelectSubject
                .debounce(100L, TimeUnit.MILLISECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(p -> onPageSelected((Integer) p))
                .subscribe();
    }

    /**
     * Debounced 250 ms on the main thread, so onTabChanged sees only the last of a quick run of
     * selections.
     */
    private void subscribeScrollChanges() {
        scrollSubscription = tabSelectSubject
                .debounce(250, TimeUnit.MILLISECONDS)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(p -> onTabChanged((Integer) p))
                .subscribe();
    }

    /**
     * Builds or refreshes the adapter only once a work mode is set.
     */
    @Override
    public void onAttached() {
        if (workMode != null) {
            updatePagerAdapter();
        }
    }

    public void pauseCurrentPage() {
        pagerAdapter.pauseCurrentPage();
    }

    public void dismissPreOrderSelection() {
        pagerAdapter.dismissPreOrderSelection();
    }

    /**
     * False when there are no pages or no PaymentMenuView among them.
     */
    public boolean hasActivePaymentOptions() {
        List<BaseMenuItemView> list = pagerAdapter.getPages();

        if (list != null && !list.isEmpty()) {
            for (BaseMenuItemView menuItem : list) {
                if (menuItem instanceof PaymentMenuView) {
                    // Only the first PaymentMenuView page is consulted.
                    return ((PaymentMenuView) menuItem).isPaymentListActive();
                }
            }
        }
        return false;
    }

    /**
     * Consumes back only while attached with a listener, asking it to close.
     */
    public boolean handleBackPressed() {
        if (listener != null && isAttached()) {
            listener.onCloseRequested();
            return true;
        }
        return false;
    }

    public MainMenuPagerAdapter getPagerAdapter() {
        return pagerAdapter;
    }

    /**
     * Takes effect on the next onAttached.
     */
    public void markPagerForRebuild() {
        adapterNeedsRebuild = true;
    }

    public void setListener(com.zenrenix.taxophone.view.view.main_menu.MainMenuPagerView.PagerListener listener) {
        this.listener = listener;
    }

    /**
     * Refreshes every page, then disposes both subscriptions; nothing restarts them, so the view
     * stops reacting to page changes, and the subjects are left uncompleted.
     */
    public void release() {
        pagerAdapter.refreshAllPages();

        if (pageChangeSubscription != null && !pageChangeSubscription.isDisposed()) {
            pageChangeSubscription.dispose();
        }

        if (scrollSubscription != null && !scrollSubscription.isDisposed()) {
            scrollSubscription.dispose();
        }
    }

    public void onPagerShown() {
        pagerAdapter.onPagerShown();
    }

    public void onPagerHidden() {
        pagerAdapter.onPagerHidden();
    }

    public void notifyCurrentPageShown() {
        pagerAdapter.notifyCurrentPageShown();
    }

    public void refreshCurrentPage() {
        pagerAdapter.refreshCurrentPage();
    }

    /**
     * Selected tab of the first MenuSelectRequirementsTabsView page, or 0 when there are no pages
     * or none of that type.
     */
    public int getMenuRequirementsAndPreOrderTimeViewTabIdx() {
        List<BaseMenuItemView> menuItems = pagerAdapter.getPages();

        if (menuItems == null || menuItems.isEmpty()) {
            return 0;
        }

        int selectedTabIdx = 0;

        for (BaseMenuItemView menuItem : menuItems) {
            if (menuItem instanceof MenuSelectRequirementsTabsView) {
                selectedTabIdx = ((MenuSelectRequirementsTabsView) menuItem).getTabSelectedPosition();
                break;
            }
        }
        return selectedTabIdx;
    }

    public void setPaymentOptionsListener(PaymentMenuView.PaymentMenuListener paymentOptionsListener) {
        this.paymentOptionsListener = paymentOptionsListener;
    }

    public void setPreOrderListener(MenuSelectPreOrderView.MenuSelectPreOrderListener preOrderListener) {
        this.preOrderListener = preOrderListener;
    }

    public void setRequirementsListener(MenuSelectRequirementsListView.MenuSelectRequirementsListener requirementsViewListener) {
        this.requirementsViewListener = requirementsViewListener;
    }

    public void setRequirementsListListener(MenuSelectRequirementsTabsView.MenuListener requirementsListListener) {
        this.requirementsListListener = requirementsListListener;
    }

    /**
     * Writes the same field as setRequirementsListListener; the last call wins.
     */
    public void setRequirementsPreOrderListener(MenuSelectRequirementsTabsView.MenuListener requirementsListListener) {
        this.requirementsListListener = requirementsListListener;
    }

    /**
     * Calls through only when the state actually changes.
     */
    public void setScrollable(boolean state) {
        if (pager.isScrollEnabled() != state) {
            pager.setScrollable(state);
        }
    }

    /**
     * The pager moves only when position lies in the range for the active mode: selectedPage to
     * firstPageFlag with payment, firstPageFlag to pagerMode with multi-address. Active pages and
     * the tab subject are updated regardless, skipping onPageSelected's listener check; e.g. with
     * selectedPage 0 and firstPageFlag 1, position 2 leaves the pager where it is yet still queues
     * onTabChanged for 2.
     */
    public void setSelectedPage(int position) {
        if (OrderController.getInstance().isPaymentEnabled()) {
            if (position >= pagerAdapter.selectedPage && position <= pagerAdapter.firstPageFlag) {
                pager.setCurrentItem(position);
            }
        } else if (OrderController.getInstance().isMultiAddressEnabled()) {
            if (position >= pagerAdapter.firstPageFlag && position <= pagerAdapter.pagerMode) {
                pager.setCurrentItem(position);
            }
        }

        updateActiveTabs(position);
        tabSelectSubject.onNext(position);
    }

    public void setWorkMode(com.zenrenix.taxophone.view.view.main_menu.MainMenuPagerView.PagerMode workMode) {
        this.workMode = workMode;
    }

    /**
     * Selects the adapter type built in updatePagerAdapter.
     */
    public enum PagerMode {
        FAST,
        FULL
    }

    /**
     * onTabSelected receives debounced page selections; onCloseRequested comes from
     * handleBackPressed.
     */
    public interface PagerListener {
        void onCloseRequested();

        void onTabSelected(int position);
    }
}
