/*
 * Shows the live status of the selected bundle of special-transport orders over a map, with a
 * draggable panel above it, and reacts as the orders in that bundle change. onCreate binds the
 * views, sets up the map and touch routing, and calls loadBundles. That Rx chain polls the bundle
 * list and reloads the order map, then hands each result to onDisplayRefresh on the main thread.
 * onDisplayRefresh builds the child views on demand, and refreshOrderState picks the current
 * order, updates every view and shows the dialog for a cancelled or finished bundle. The
 * displayMode field (STATE, ATTRS, NONE) decides whether swipes and map touches are handled, and
 * panel changes run as paired show/hide queues on transitionRunner. Long-lived subscriptions go
 * into disposables, which is cleared on destroy and once the bundle has ended.
 */
package com.zenrenix.taxophone.view.activities;

import app.dialog2.MessageDialog;

import analytics.AnalyticsTracker;

import app.analytics2.AnalyticsScreens;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import animation_state.AnimationQueueRunner;

import app.startup.SessionDataLoader;

import auth.AuthProvider;

import com.bumptech.glide.Glide;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.provider.road_events_provider.models.RoadEvent;
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.provider.time_provider.models.TaxophoneTimeZone;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimations2;
import com.zenrenix.taxophone.utils.animation_utils.HeightDragAnimator;
import com.zenrenix.taxophone.utils.animation_utils.PropertyAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;
import com.zenrenix.taxophone.view.activities.base.MenuActivity;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.TouchImageView;
import com.zenrenix.taxophone.view.view.base.InterceptableFrameLayout;
import com.zenrenix.taxophone.view.view.map.maps.BaseMapView;
import com.zenrenix.taxophone.view.view.map.maps.MapViewTouchableLayer;
import com.zenrenix.taxophone.view.view.models.MapGeoPosition;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import com.zenrenix.taxophone.view.view.special_transport_state.BottomStateView;
import com.zenrenix.taxophone.ui.bundles_history.views.JaldaToBottomView2;

import app.company.TaxiCompanyRepository;

import app.crews.SettingsStore;

import crewtypes.CrewTypeManager;

import app.departure.DepartureTimeManager;

import app.dialog.RoadEventCreateDialog;
import app.dialog.RoadEventDialog;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import app.widget.SwipeDetector;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import app.city.LocationState;

import app.log.AppLogger;

import io.reactivex.android.schedulers.AndroidSchedulers;

import address.model.MapMarkerDescriptor;
import address.model.OrderStep;

import addressmap.JaldaToMapSetup;
import addressmap.MarkerIconFactory;

import app.order.OrderController;

import app.photos.SelectedPhotosHolder;

import push.PushMessageHandler;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.MaybeSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;

import app.chat.RequirementsAdapter2;

import app.jaldato.RequirementsListView;

import velvadex.VelvaDexRepository;

import app.rx.schedulers.IoScheduler;

import settings2.JaldaToRepository;

import app.ui.jaldato.OrderActionsListener;
import com.zenrenix.taxophone.ui.bundles_history.views.BundleInfoView;
import com.zenrenix.taxophone.ui.bundles_history.views.CrewInfoView2;
import com.zenrenix.taxophone.view.view.special_transport_state.TopStateView;

import org.reactivestreams.Publisher;

import transitions.AnimationQueueFactory;

import com.zenrenix.taxophone.utils.animation_utils.DragViewHolder;

import app.util3.DisplayUtils;
import app.util3.PhoneDialer;

import app.garlavex.GarlaVexManager;

public class BundlesStatusActivity extends OrdersCounterActivity implements MapViewTouchableLayer.TouchListener, BaseMapView.MapListener,
    CrewInfoView2.CrewInfoListener, JaldaToBottomView2.OrderActionListener,
    BundleInfoView.Listener, RoadEventCreateDialog.RoadEventCreateListener,
    RequirementsListView.Listener, OrderActionsListener, CrewInfoView.CrewInfoListener {

    /**
     * Starts the screen with a plain intent that carries no extras; all the data it shows is read
     * from the JaldaToRepository singleton.
     */
    public static void start(final Context context) {
        final Intent intent = new Intent(context, BundlesStatusActivity.class);
        context.startActivity(intent);
    }

    /**
     * Builds the requirements list in STATUS mode. hideAttrsView places it in the middle container
     * when the screen enters ATTRS mode, and showAttrsView resets its alpha to 1.
     */
    private void initStatusView() {
        this.statusView = new RequirementsListView(this);
        this.statusView.setDisplayMode(RequirementsAdapter2.Mode.STATUS);
        this.statusView.setListener(this);
    }

    /**
     * Creates the bundle info view. hideStateAnimation puts it in the middle container, and
     * onOrderCancelled attaches it there if the container is empty.
     */
    private void initBundleView() {
        this.bundleView = new BundleInfoView(this);
        this.bundleView.setListener(this);
    }


    /**
     * Creates the top orders list from the repository's current bundle list and refreshes its
     * pager. ensureChildViews calls this lazily the first time the list is needed.
     */
    private void initOrdersList() {
        this.ordersListView = new CrewInfoView2(this);
        this.ordersListView.setListener(this);
        this.ordersListView.setOrders(JaldaToRepository.getInstance().getBundleList());
        this.ordersListView.updatePager();
    }


    private void initOrdersButton() {
        final TextView titleView = findViewById(R.id.orders_title);
        // Caps the title at 1/2.75 of the screen width, truncated to an int; on a 1080 px screen
        // that is 392 px.
        titleView.setMaxWidth((int) (DisplayUtils.getScreenWidth() / 2.75));
        titleView.setText(R.string.orders_button_title);
        findViewById(R.id.orders_clickable).setOnClickListener(this::openCurrentOrders);
    }

    /**
     * Finishes this activity after starting the current-orders screen, so the status screen is not
     * left on the back stack beneath it.
     */
    private void openCurrentOrders(final View view) {
        CurrentOrdersActivity.start(BundlesStatusActivity.this, getActiveListType());
        finish();
    }

    /**
     * Looks up the full-screen crew photo overlay. showCrewImage and hideCrewImage later show and
     * hide its four parts together.
     */
    private void initCrewImageViews() {
        this.crewImageContainer = findViewById(R.id.select_crew_image_container);
        this.crewImageView = findViewById(R.id.select_crew_image);
        this.crewImageClose = findViewById(R.id.select_crew_image_close);
        this.crewImageProgress = findViewById(R.id.select_crew_image_progress);
        this.crewImageClose.setOnClickListener(this::onCrewImageClose);
    }

    /**
     * Loads work types once, then switches to the bundle publisher from createOrderFromBundle and
     * ignores the work types. Failures reach retryWhen, which resubscribes 3000 ms later, but only
     * for errors that shouldShowError accepts. Each bundle list then triggers loadOrders; the
     * resulting map refreshes the display on the main thread. Only while the repository has no
     * departure timezone does the chain go on to observe current-timezone changes, and those
     * rebind bundleView in onTimeZoneChanged. Errors that end the chain are logged.
     */
    private void loadBundles() {
        final JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
        this.bundleSubscription = jaldaToRepository.loadWorkTypes()
            .toFlowable()
            .subscribeOn(IoScheduler.io())
            .flatMap(workTypes -> pollOrdersSource(jaldaToRepository, workTypes))
            .subscribeOn(IoScheduler.io())
            .retryWhen(this::buildLoadRequest)
            .flatMap(orders -> loadOrdersSource(jaldaToRepository, orders))
            .subscribeOn(IoScheduler.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(this::onOrdersMapChanged)
            .filter(bundles -> isDepartureTimezoneUnset(jaldaToRepository, bundles))
            .subscribeOn(IoScheduler.io())
            .observeOn(IoScheduler.io())
            .flatMapSingle(BundlesStatusActivity::observeCurrentTimezone)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onTimeZoneChanged, AppLogger.getInstance()::logException);
        // The same disposable is kept in bundleSubscription so the polling can be stopped alone,
        // when the bundle is switched or cancelled. Keeping it in disposables as well ends it on
        // destroy.
        disposables.add(bundleSubscription);
    }

    /**
     * Sets the display type on bottomStateView too, so initBottomStateViews must have run first.
     * onCreate does that before the first chain emission, which arrives later on the main thread.
     */
    private void initBottomView() {
        this.bottomView = new JaldaToBottomView2(this);
        this.bottomView.setDisplayType(JaldaToBottomView2.DisplayType.ORDER);
        this.bottomStateView.setDisplayType(JaldaToBottomView2.DisplayType.ORDER);
        this.bottomView.setListener(this);
        this.bottomView.onAttached();
    }

    private void initBottomStateViews() {
        this.bottomStateView = new BottomStateView(this);
        this.topStateView = new TopStateView(this);
    }

    /**
     * attachMap may return null, so every later use of mapFragment is null-checked. The touch
     * layer is configured either way. Long press is enabled only if road-event data was cached
     * when the screen was created.
     */
    private void initMapFragment() {
        this.mapFragment = new JaldaToMapSetup().attachMap(this, this);
        if (this.mapFragment != null) {
            this.attachViewById(R.id.map_container, this.mapFragment);
        }
        this.mapTouchableLayer.setListener(this);
        this.mapTouchableLayer.setMapUserInteractionEnabled(true);
        final boolean isLongPressable = VelvaDexRepository.getInstance().hasCachedState();
        this.mapTouchableLayer.setLongPressable(isLongPressable);
        if (this.mapFragment != null) {
            this.mapFragment.setShouldUseCoordinatesCorrection(true);
        }
    }

    /**
     * Makes the map visible if one was attached; onResume calls this through a one-second timer.
     */
    private void showMap() {
        if (this.mapFragment != null) {
            this.mapFragment.setMapVisible(true);
        }
    }

    /**
     * Hides the map if one was attached; onPause calls this after pauseMap has saved the map
     * state.
     */
    private void hideMap() {
        if (this.mapFragment != null) {
            this.mapFragment.setMapVisible(false);
        }
    }

    /**
     * Handles touches on the draggable container and always returns true, so the container keeps
     * the whole gesture. DOWN and UP are always passed to the height animator and set
     * touchDragging. MOVE is passed on only after a drag has started and the swipe direction is
     * known: always for UP, and for DOWN only while the middle container is taller than the
     * animator's small margin.
     */
    private boolean onDragTouch(final View draggableView, final MotionEvent event) {
        if (event != null && isSwipeEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    touchDragging = true;
                    animationHelper.onTouchEvent(createTouchArgs(event), this);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchDragging) {
                        if (swipeDirection == SwipeDetector.SwipeDirection.UP) {
                            animationHelper.onTouchEvent(createTouchArgs(event), this);
                        } else if (swipeDirection == SwipeDetector.SwipeDirection.DOWN && (middleContainer.getHeight() > animationHelper.getSmallMargin())) {
                            animationHelper.onTouchEvent(createTouchArgs(event), this);
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    break;
            }

            // The detector is fed only until it reports a direction. onContainerTouch sets the
            // direction back to NOT_DETECTED on UP or CANCEL, so each new gesture is detected
            // again.
            if (swipeDirection == null || swipeDirection == SwipeDetector.SwipeDirection.NOT_DETECTED) {
                swipeDetector.handleTouch(event);
            }
        }
        return true;
    }

    /**
     * Sends an event to the draggable container. When that container's touch listener is set, the
     * event goes through onDragTouch.
     */
    private void dispatchToDraggable(final MotionEvent event) {
        if (event != null) {
            draggableContainer.dispatchTouchEvent(event);
        }
    }

    /**
     * Only the first child gets the event, because each container holds a single content view that
     * replaceView and attachView put there.
     */
    private void dispatchToFirstChild(final ViewGroup containerView, final MotionEvent event) {
        if (event != null && containerView.getChildCount() > 0) {
            final View childView = containerView.getChildAt(0);
            if (childView != null) {
                childView.dispatchTouchEvent(event);
            }
        }
    }

    /**
     * Splits one gesture on the top or middle container between the drag handler and the content
     * view. DOWN goes to both; MOVE goes to the drag handler once a vertical swipe is detected and
     * to the content otherwise; UP and CANCEL go to both and reset the swipe direction. It returns
     * false, so the container's own touch handling also runs.
     */
    private boolean onContainerTouch(final ViewGroup containerView, final View view, final MotionEvent event) {
        if (event != null && isSwipeEnabled()) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dispatchToDraggable(event);
                    dispatchToFirstChild(containerView, event);
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    containerView.performClick();
                    dispatchToDraggable(event);
                    dispatchToFirstChild(containerView, event);
                    swipeDirection = SwipeDetector.SwipeDirection.NOT_DETECTED;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (isSwiping()) {
                        dispatchToDraggable(event);
                    } else {
                        dispatchToFirstChild(containerView, event);
                    }
                    break;
            }

            if (swipeDirection == null || swipeDirection == SwipeDetector.SwipeDirection.NOT_DETECTED) {
                swipeDetector.handleTouch(event);
            }
        }
        return false;
    }

    /**
     * Sends a synthetic event to the map container; onTap uses it to turn a tap into a click on
     * the map.
     */
    private void forwardMapTouch(final MotionEvent event) {
        final View mapTarget = findViewById(R.id.map_container);
        mapTarget.dispatchTouchEvent(event);
    }

    /**
     * Only records the mode; callers start any matching transition themselves.
     */
    private void applyDisplayMode(final DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    /**
     * Only UP or DOWN counts as swiping. NOT_DETECTED, null and any other direction keep MOVE
     * events going to the container content.
     */
    private boolean isSwiping() {
        return swipeDirection != null && (swipeDirection == SwipeDetector.SwipeDirection.DOWN || swipeDirection == SwipeDetector.SwipeDirection.UP);
    }

    /**
     * Closes one layer per back press, in a fixed order: first the crew photo overlay if it is
     * visible, then a STATE panel collapses through runTransition, then ATTRS returns to STATE.
     * Only when none of these applies does it store logoutCleanup as exitAction and run the
     * default back handling.
     */
    private void handleBack() {
        if (crewImageContainer != null && crewImageContainer.getVisibility() == View.VISIBLE) {
            hideCrewImage();
        } else if (displayMode == DisplayMode.STATE) {
            runTransition(null);
        } else if (displayMode == DisplayMode.ATTRS) {
            onCloseAttrsRequested();
        } else {
            exitAction = BundlesStatusActivity::logoutCleanup;
            super.onBackPressed();
        }
    }

    /**
     * Puts the state placeholder views back in the bottom and top containers. This is done before
     * the cancelled or finished dialogs appear.
     */
    private void showDefaultViews() {
        this.replaceView(this.bottomContainer, this.bottomStateView);
        this.replaceView(this.topContainer, this.topStateView);
    }

    /**
     * Shows a snackbar telling the user the call request was sent; startDriverCall calls this when
     * the request completes.
     */
    private void showCallRequestSent() {
        showSnackbarById(allContainer, R.string.select_crew_activity_call_request_send, false);
    }

    /**
     * Shows the same fixed message for any failure; the throwable is not read.
     */
    private void showCancelError(final Throwable throwable) {
        new MessageDialog.DialogBuilder(this)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.special_transport_close_unable_to_cancel_bundle_msg)
            .setButton1(android.R.string.ok, null)
            .setCancelable(true)
            .show(MessageDialog.DialogBuilder.generateUniqueTag());
    }

    /**
     * The dialog button runs subscribeBundles. Once the orders reload succeeds, that opens the
     * main screen and finishes this one.
     */
    private void showNotAvailable() {
        new MessageDialog.DialogBuilder(this)
            .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
            .setMessage(R.string.special_transport_not_available_dialog_msg)
            .setButton1(R.string.app_error_dialog_btn, this::subscribeBundles)
            .setCancelable(true)
            .show(MessageDialog.DialogBuilder.generateUniqueTag());
    }

    /**
     * The first request's result is treated as a Boolean. A false result is filtered out, which
     * leaves an empty Maybe, so neither callback runs. A true result loads the history bundle for
     * the current bundle id and passes its list to onOrdersCancelled. Errors at either step show
     * the cancel-error dialog.
     */
    public void cancelBundle() {
        final JaldaToRepository jaldaToRepository = JaldaToRepository.getInstance();
        final Disposable subscription = ((Single<Boolean>) jaldaToRepository.loadOrdersSingle())
            .subscribeOn(IoScheduler.io())
            .observeOn(AndroidSchedulers.mainThread())
            .filter(BundlesStatusActivity::isTrue)
            .flatMap(result -> BundlesStatusActivity.loadBundleForOrders(jaldaToRepository, result))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onOrdersCancelled, this::showCancelError);
        disposables.add(subscription);
    }

    /**
     * Reads the returned history list as the check: a non-empty list is shown as a cancel failure.
     * An empty list marks the current order "aborted", refreshes the state, stops bundle polling
     * and resets. bundleCanceled is set first in both cases, so refreshAfterOrderChange does not
     * also show the cancelled dialog.
     */
    private void onOrdersCancelled(final List<OrderBundle> bundles) {
        this.bundleCanceled = true;
        if (!bundles.isEmpty()) {
            this.showCancelError(new IOException());
        } else {
            final JaldaToRepository bundleRepository = JaldaToRepository.getInstance();
            final JaldaToOrder currentOrder = bundleRepository.getCurrentOrder();
            if (currentOrder != null) {
                currentOrder.setState("aborted");
            }

            // The state is refreshed while polling is still attached, so the views show the
            // aborted order before the repository is reset below.
            refreshOrderState();

            if (this.bundleSubscription != null) {
                this.bundleSubscription.dispose();
                this.bundleSubscription = null;
            }

            this.resetAndReload();
        }
    }

    /**
     * The disposable is held in its own field rather than in disposables, and both result
     * callbacks dispose it.
     */
    private void subscribeBundles() {
        this.bundlesReloadSubscription = JaldaToRepository.getInstance().loadOrders()
            .subscribeOn(IoScheduler.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onBundlesReloaded, this::onBundlesError);
    }

    /**
     * The reloaded map is not read. Success clears the pending push data, opens the main screen
     * and closes this one.
     */
    private void onBundlesReloaded(final Map<OrderBundle, List<JaldaToOrder>> bundles) {
        this.bundlesReloadSubscription.dispose();
        PushMessageHandler.getInstance().reset();
        MainActivity.open(this);
        finish();
    }

    /**
     * Failure only disposes the reload; the user stays on this screen.
     */
    private void onBundlesError(final Throwable error) {
        this.bundlesReloadSubscription.dispose();
    }

    /**
     * Only reached for a true result, which it ignores; it loads the history bundle for the
     * repository's current bundle id.
     */
    private static MaybeSource<List<OrderBundle>> loadBundleForOrders(final JaldaToRepository repository, final Boolean result) {
        return repository.loadHistoryBundle(repository.getBundleId())
            .toMaybe()
            .subscribeOn(IoScheduler.io());
    }

    /**
     * Tapping the dimmed background closes the open panel; see onOrdersButtonClick.
     */
    private void setupBackgroundClick() {
        this.transparentBackground.setOnClickListener(this::onOrdersButtonClick);
    }

    /**
     * Sends draggable-container touches to onDragTouch, which feeds the height animator.
     */
    private void setupDragTouch() {
        this.draggableContainer.setOnTouchListener(this::onDragTouch);
    }

    /**
     * The lambda captures containerView, so one handler serves both the top and the middle
     * container.
     */
    private void setupContainerTouch(final ViewGroup containerView) {
        containerView.setOnTouchListener((view, event) -> onContainerTouch(containerView, view, event));
    }

    /**
     * The anonymous detector writes the direction it detects into swipeDirection, which both touch
     * handlers read.
     */
    private void initGestureDetector() {
        swipeDetector = new SwipeDetector(this) {
            @Override
            public void onSwipe(SwipeDirection direction) {
                BundlesStatusActivity.this.swipeDirection = direction;
            }
        };
    }

    /**
     * Builds a new holder for every event, always with the same six views, so the animator can
     * resize the middle container, move the header and footer, and fade the background.
     */
    private DragViewHolder createTouchArgs(final MotionEvent event) {
        final DragViewHolder touchParams = new DragViewHolder();
        touchParams.container = allContainer;
        touchParams.draggableView = draggableContainer;
        touchParams.headerView = topContainer;
        touchParams.heightView = middleContainer;
        touchParams.footerView = bottomContainer;
        touchParams.alphaView = transparentBackground;
        touchParams.touchEvent = event;
        return touchParams;
    }

    /**
     * Acts only while the background overlay is visible, that is while the panel is open, and then
     * behaves like a back press.
     */
    private void onOrdersButtonClick(final View button) {
        if (transparentBackground.getVisibility() == View.VISIBLE) {
            handleBack();
        }
    }

    /**
     * Collapses the panel. The hide queue hides the background when it ends, and the NONE show
     * queue empties the middle container. Once both finish, finishTransition sets NONE and calls
     * the optional listener, which refreshOrderState uses to rebind the orders list after the
     * animation.
     */
    private void runTransition(final PropertyAnimator.EndListener finishListener) {
        final Queue hiding = transitionManager.createHideQueue(false, this::hideBackground);
        final Queue showing = transitionManager.createShowQueue(DisplayMode.NONE, null, this::clearMiddleContainer);

        transitionRunner.start(showing, hiding, () -> {
            finishTransition(finishListener);
        });
    }

    /**
     * Called at the end of the hide queue that runTransition builds.
     */
    private void hideBackground() {
        transparentBackground.setVisibility(View.GONE);
    }

    /**
     * The mode goes back to NONE only after the animation, so swipes and map touches stay in the
     * mode they had while it runs.
     */
    private void finishTransition(final PropertyAnimator.EndListener animationEndListener) {
        this.displayMode = DisplayMode.NONE;
        if (animationEndListener != null) {
            animationEndListener.onFinished();
        }
    }

    /**
     * Adds regular orders and bundles together; for example 2 orders and 1 bundle show the button
     * with a count of 3. A total of 0 hides the button and clears the count text. Either view may
     * be missing from the layout, so both are null-checked.
     */
    private void updateOrdersCounter() {
        final int orderCount = getOrdersCount();
        if (orderCount > 0) {
            if (ordersButton != null) {
                this.ordersButton.setVisibility(View.VISIBLE);
            }
            if (this.ordersCountView != null) {
                this.showOrdersCount(getOrdersCount(), this.ordersCountView);
            }
        } else {
            if (this.ordersButton != null) {
                this.ordersButton.setVisibility(View.GONE);
            }
            if (this.ordersCountView != null) {
                this.ordersCountView.setText(null);
            }
        }
    }

    /**
     * The counter is the number of orders from OrderController plus JaldaToRepository's
     * bundleCount.
     */
    private int getOrdersCount() {
        return OrderController.getInstance().getOrderCountFromList() + JaldaToRepository.getInstance().bundleCount();
    }

    /**
     * The flag is set before the dialog so refreshAfterOrderChange does not show it again. The
     * dialog cannot be dismissed without the button, so the only way out is resetAndReload.
     */
    private void showBundleCanceledDialog() {
        this.bundleCanceled = true;

        new MessageDialog.DialogBuilder(this)
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.special_transport_bundle_canceled)
            .setButton1(android.R.string.ok, this::resetAndReload)
            .setCancelable(false)
            .show(MessageDialog.DialogBuilder.generateUniqueTag());
    }

    /**
     * bundleFinished stops both refreshOrderState and refreshAfterOrderChange from showing this
     * dialog a second time. As with the cancelled dialog, OK is the only exit and it runs
     * resetAndReload.
     */
    private void showBundleFinishedDialog() {
        this.bundleFinished = true;

        new MessageDialog.DialogBuilder(this)
            .setTitle(R.string.dialog_alert_title)
            .setMessage(R.string.special_transport_bundle_finished)
            .setButton1(android.R.string.ok, this::resetAndReload)
            .setCancelable(false)
            .show(MessageDialog.DialogBuilder.generateUniqueTag());
    }

    /**
     * Runs only after bottomView exists; ensureChildViews calls it right after initBottomView.
     */
    private void setupDriverCallClick() {
        if (bottomView != null) {
            this.bottomView.setCallDriverClickHandler(this::onDriverCallClick);
        }
    }

    /**
     * When calling the driver is enabled and the current order has a crew, a call request is sent
     * through the repository. Otherwise it dials the driver's number, or failing that the company
     * number for the selected VTM, and does nothing if neither exists. In the request case the
     * button is then disabled and turned back on 10 seconds later.
     */
    private void onDriverCallClick(final View view) {
        if (DriverPhoneHelper.isDriverCallable()) {
            startDriverCall();
        } else {
            if (DriverPhoneHelper.hasDriverPhoneNumber()) {
                final String driverPhoneNumber = DriverPhoneHelper.getDriverPhoneNumber();
                PhoneDialer.dialPhone(this, driverPhoneNumber);
            } else if (DriverPhoneHelper.hasVtmPhoneNumber()) {
                final VtmInfo vtm = GarlaVexManager.getInstance().findSelectedVtm();
                final String vtmPhoneNumber = TaxiCompanyRepository.getInstance().getCompanyPhone(vtm);
                PhoneDialer.dialPhone(this, vtmPhoneNumber);
            }
        }

        if (DriverPhoneHelper.isDriverCallable()) {
            this.bottomView.setDriverCallEnableState(false);
            enableDriverCallAfterDelay();
        }

    }

    /**
     * A 10-second timer in disposables, so it is dropped if the screen is destroyed first.
     */
    private void enableDriverCallAfterDelay() {
        final Disposable subscription = Completable.timer(10L, TimeUnit.SECONDS)
            .subscribeOn(IoScheduler.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::enableDriverCall);
        disposables.add(subscription);
    }

    /**
     * Turns the call-driver button back on, after the 10-second delay or right after a fallback
     * call has been dialled.
     */
    private void enableDriverCall() {
        this.bottomView.setDriverCallEnableState(true);
    }

    /**
     * Success shows a snackbar; failure falls back to dialling a number directly.
     */
    private void startDriverCall() {
        final Disposable subscription = JaldaToRepository.getInstance().createOrderCompletable()
            .subscribeOn(IoScheduler.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                this::showCallRequestSent,
                this::handleCallError
            );
        disposables.add(subscription);
    }

    /**
     * Prefers the driver's number over the company number for the selected VTM, and turns the
     * button back on at once when it dials either. With no number at all, the button stays off
     * until the 10-second timer ends. The error is logged in every case.
     */
    private void handleCallError(final Throwable error) {
        final VtmInfo vtm = GarlaVexManager.getInstance().findSelectedVtm();
        String phoneNumber;
        if (!TextUtils.isEmpty(DriverPhoneHelper.getDriverPhoneNumber())) {
            phoneNumber = DriverPhoneHelper.getDriverPhoneNumber();
            PhoneDialer.dialPhone(this, phoneNumber);
            enableDriverCall();
        } else if (!TextUtils.isEmpty(TaxiCompanyRepository.getInstance().getCompanyPhone(vtm))) {
            phoneNumber = TaxiCompanyRepository.getInstance().getCompanyPhone(vtm);
            PhoneDialer.dialPhone(this, phoneNumber);
            enableDriverCall();
        }
        AppLogger.getInstance().logException(error);
    }

    /**
     * Five seconds after the finger lifts, the map's user-interacted flag is cleared. The field
     * holds the latest timer so that a new DOWN in onMapTouch can cancel it.
     */
    private void startTouchTimer() {
        final Disposable subscription = this.userInteractionTimer = Completable.timer(5L, TimeUnit.SECONDS)
            .subscribeOn(IoScheduler.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::resetUserInteracted);
        disposables.add(subscription);
    }

    /**
     * Clears the map's user-interacted flag once the five-second timer started by startTouchTimer
     * fires.
     */
    private void resetUserInteracted() {
        if (this.mapFragment != null) {
            this.mapFragment.setUserInteracted(false);
        }
    }

    @Override
    public void onAddressGeocoded() {
        // Do nothing
    }

    @Override
    public void onMapPositionChanged(final MapGeoPosition position) {
        // Do nothing
    }

    /**
     * Only a marker whose type is -105 opens a dialog, and only while the road-event repository
     * has cached state.
     */
    @Override
    public void onMarkerSelected(final MapMarkerDescriptor descriptor) {
        if (descriptor != null && descriptor.getMarkerType().intValue() == -105) {
            if (VelvaDexRepository.getInstance().hasCachedState()) {
                showRoadEventDialog(descriptor);
            }
        }
    }

    /**
     * A timestamp of -1 is skipped. Otherwise the descriptor's timestamp is compared with each
     * cached road event's id, and every match opens a view dialog under the same tag.
     */
    private void showRoadEventDialog(final MapMarkerDescriptor descriptor) {
        if (descriptor != null && descriptor.getTimestamp() != -1L) {
            final List<RoadEvent> velvaDex = VelvaDexRepository.getInstance().getVelvaDex();
            if (!velvaDex.isEmpty()) {
                for (final RoadEvent event : velvaDex) {
                    if (event != null && event.getId() == descriptor.getTimestamp()) {
                        final RoadEventDialog dialog = new RoadEventDialog();
                        dialog.setRoadEvent(event);
                        dialog.showSafely(getSupportFragmentManager(), "ROAD_EVENT_VIEW_DIALOG_TAG", this);
                    }
                }
            }
        }
    }

    /**
     * Map touches pass through only in STATE or NONE mode. DOWN cancels any pending reset and
     * marks the map as touched by the user. UP starts the five-second timer that clears that mark.
     */
    @Override
    public void onMapTouch(final MotionEvent event) {
        final boolean isStatePanelVisible = (displayMode == DisplayMode.STATE || displayMode == DisplayMode.NONE);
        if (isStatePanelVisible) {
            final ViewGroup mapContainer = findViewById(R.id.map_container);
            mapContainer.dispatchTouchEvent(event);

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (userInteractionTimer != null && !userInteractionTimer.isDisposed()) {
                    userInteractionTimer.dispose();
                }
                if (this.mapFragment != null) {
                    this.mapFragment.setUserInteracted(true);
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                startTouchTimer();
            }
        }
    }

    /**
     * Turns one tap into a DOWN followed by an UP by changing the same event object, so after the
     * call its action is UP.
     */
    @Override
    public void onTap(final MotionEvent event) {
        event.setAction(MotionEvent.ACTION_DOWN);
        forwardMapTouch(event);

        event.setAction(MotionEvent.ACTION_UP);
        forwardMapTouch(event);
    }

    /**
     * Turns the press point from screen pixels into a map position and opens the dialog for
     * creating a road event there. It needs a map and cached road-event data.
     */
    @Override
    public void onLongPress(final MotionEvent event) {
        if (mapFragment != null && VelvaDexRepository.getInstance().hasCachedState()) {
            final MapGeoPosition position = mapFragment.getPositionFromScreen(event.getX(), event.getY());
            final RoadEventCreateDialog dialog = new RoadEventCreateDialog();
            dialog.setListener(this);
            dialog.setPosition(position);
            dialog.showSafely(getSupportFragmentManager(), "ROAD_EVENT_CREATION_DIALOG_TAG", this);
        }
    }

    @Override
    public void onGeocodingRequested() {
        // Do nothing
    }

    @Override
    public void selectDisplayingType(final OrderStep orderStep) {
        // Do nothing
    }

    @Override
    public void onSelectionChanged() {
        // Do nothing
    }

    @Override
    public void onSelectionCompleted() {
        // Do nothing
    }

    /**
     * Closes the bundle without asking when every order is completed and the bundle is absent or
     * not new; an empty order list also counts as completed. In every other case a confirmation
     * dialog is shown, and its yes button runs cancelBundle.
     */
    @Override
    public void onCancelRequested() {
        final OrderBundle orderBundle = JaldaToRepository.getInstance().getOrderBundle();
        if (allOrdersCompleted() && (orderBundle == null || !orderBundle.isNew())) {
            resetAndReload();
        } else {
            new MessageDialog.DialogBuilder(this)
                .setTitle(R.string.special_transport_close_unable_to_cancel_bundle_warning_title)
                .setMessage(R.string.special_transport_close_unable_to_cancel_bundle_warning_msg)
                .setButton1(R.string.app_yes, this::cancelBundle)
                .setCancelable(true)
                .show(MessageDialog.DialogBuilder.generateUniqueTag());
        }
    }

    /**
     * Static, so it can be stored as exitAction without holding this activity. It resets the
     * repository state and sets the departure time to now.
     */
    private static void logoutCleanup() {
        JaldaToRepository.getInstance().resetState();
        OrderController.getInstance().setDepartureTimeNow();
    }

    /**
     * An empty list gives true, and null entries are skipped; for example [completed, null] gives
     * true, and [completed, not completed] gives false.
     */
    private boolean allOrdersCompleted() {
        final List<JaldaToOrder> orders = JaldaToRepository.getInstance().getBundleList();
        if (orders.isEmpty()) {
            return true;
        }

        for (JaldaToOrder order : orders) {
            if (order != null && !order.isOrderCompleted()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same rule as allOrdersCompleted but checks isOrderFinished: an empty list or only-null
     * entries give true.
     */
    private boolean allOrdersFinished() {
        final List<JaldaToOrder> orders = JaldaToRepository.getInstance().getBundleList();
        if (orders.isEmpty()) {
            return true;
        }

        for (JaldaToOrder order : orders) {
            if (order != null && !order.isOrderFinished()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same rule using isOrderCanceled. Because an empty list gives true, refreshAfterOrderChange
     * also checks that the bundle is not new before treating it as cancelled.
     */
    private boolean allOrdersCanceled() {
        final List<JaldaToOrder> orders = JaldaToRepository.getInstance().getBundleList();
        if (orders.isEmpty()) {
            return true;
        }

        for (JaldaToOrder order : orders) {
            if (order != null && !order.isOrderCanceled()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks up the order by id in the current bundle list, makes it the current order, and rebinds
     * the status line, map, bundle view and bottom view. An id that is not in the list changes
     * nothing.
     */
    @Override
    public void onOrderSelected(final long orderId) {

        final List<JaldaToOrder> orders = JaldaToRepository.getInstance().getBundleList();
        for (JaldaToOrder order : orders) {
            if (order != null && order.getId() == orderId) {
                JaldaToRepository.getInstance().setCurrentOrder(order);
                ordersListView.setSingleLine(true);
                ordersListView.setStatusText(JaldaToOrder.getStatusString(order.getState()));

                if (mapFragment != null) {
                    mapFragment.refreshMap();
                }

                if (bundleView != null) {
                    bundleView.setJaldaToOrder(order);
                    bundleView.onAttached();
                }

                if (bottomView != null) {
                    bottomView.onAttached();
                }
            }
        }
    }

    /**
     * Does nothing unless driver photos are enabled. The overlay, close button and progress bar
     * appear before the load starts so the user sees progress. The photo is loaded by driver id,
     * and the result is a photo id that showCrewPhoto resolves to a bitmap. With no current order
     * an error is shown; with no crew nothing happens.
     */
    @Override
    public void onDriverInfoClick() {
        if (!SettingsStore.getInstance().isDriverPhotoEnabled()) {
            return;
        }

        final JaldaToOrder currentOrder = JaldaToRepository.getInstance().getCurrentOrder();
        if (currentOrder != null) {
            final CrewInfo crewInfo = currentOrder.getCrewInfo();

            if (crewInfo != null) {

                ViewAnimations2.setVisibilityAnimatedGone(this.crewImageContainer, true, null);
                ViewAnimations2.setVisibilityAnimatedGone(this.crewImageClose, true, null);
                ViewAnimations2.setVisibilityAnimatedGone(this.crewImageProgress, true, null);


                this.crewPhotoSubscription =
                    SettingsStore.getInstance().loadDriverPhoto(crewInfo.getDriverId()).subscribeOn(IoScheduler.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            this::showCrewPhoto,
                            this::onCrewPhotoError);
                disposables.add(this.crewPhotoSubscription);
            }
        } else {
            showErrorMessage(R.string.dialog_about_unable_to_cancel_order_title);
            hideCrewImage();
        }

    }

    /**
     * Same flow as onDriverInfoClick but gated by the car-photo setting. It loads by the whole
     * CrewInfo, and showCrewInfo reads the car photo id from the returned object.
     */
    @Override
    public void onCarInfoClick() {
        if (!SettingsStore.getInstance().isCarPhotoEnabled()) {
            return;
        }
        final JaldaToOrder currentOrder = JaldaToRepository.getInstance().getCurrentOrder();
        if (currentOrder != null) {
            final CrewInfo crewInfo = currentOrder.getCrewInfo();

            if (crewInfo != null) {

                ViewAnimations2.setVisibilityAnimatedGone(this.crewImageContainer, true, null);
                ViewAnimations2.setVisibilityAnimatedGone(this.crewImageClose, true, null);
                ViewAnimations2.setVisibilityAnimatedGone(this.crewImageProgress, true, null);


                this.crewPhotoSubscription =
                    SettingsStore.getInstance().loadCarPhoto(crewInfo).subscribeOn(IoScheduler.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            this::showCrewInfo,
                            this::onCrewLoadError);
                disposables.add(crewPhotoSubscription);
            }
        } else {
            showErrorMessage(R.string.dialog_about_unable_to_cancel_order_title);
            hideCrewImage();
        }

    }

    /**
     * Used by retryWhen: each accepted error becomes a resubscription signal 3000 ms later. An
     * error that shouldShowError rejects sends no signal.
     */
    private Publisher buildLoadRequest(final Flowable errors) {
        return errors
            .filter(error -> handleLoadError(this, (Throwable) error))
            .delay(3000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Failure of the driver photo load: shows the error snackbar, closes the overlay and logs the
     * error.
     */
    private void onCrewPhotoError(final Throwable error) {
        this.showErrorMessage(R.string.dialog_about_unable_to_cancel_order_title);
        this.hideCrewImage();
        AppLogger.getInstance().logException(error);
    }

    /**
     * A null or empty id shows the generic error. The literal "No photo" shows a no-photo message
     * instead. Any other id is looked up in SelectedPhotosHolder; the bitmap's average brightness
     * picks the backdrop, and then the photo is shown.
     */
    private void showCrewInfo(final CrewInfo crewInfo) {
        final String photoId = crewInfo.getCarPhoto();

        if (photoId != null && !photoId.isEmpty()) {
            if (photoId.equals("No photo")) {
                showErrorMessage(R.string.crew_state_image_no_photo_msg);
                hideCrewImage();
                return;
            }
            ViewAnimations2.setVisibilityAnimatedGone(this.crewImageProgress, false, null);
            final Bitmap crewBitmap = SelectedPhotosHolder.getInstance().getBitmap(photoId);

            updateCrewImageBackground(BitmapUtils.averageBrightness(crewBitmap, 1));
            showCrewImage(crewBitmap);
        } else {
            this.showErrorMessage(R.string.dialog_about_unable_to_cancel_order_title);
            this.hideCrewImage();
        }
    }

    /**
     * Failure of the car photo load; handled the same way as a driver photo failure.
     */
    private void onCrewLoadError(final Throwable error) {
        this.showErrorMessage(R.string.dialog_about_unable_to_cancel_order_title);
        this.hideCrewImage();
        AppLogger.getInstance().logException(error);
    }

    /**
     * Same steps as showCrewInfo, but the photo id arrives directly as a string.
     */
    private void showCrewPhoto(final String photoId) {
        if (photoId != null && !photoId.isEmpty()) {
            if (photoId.equals("No photo")) {
                showErrorMessage(R.string.crew_state_image_no_photo_msg);
                hideCrewImage();
                return;
            }
            ViewAnimations2.setVisibilityAnimatedGone(this.crewImageProgress, false, null);
            final Bitmap crewBitmap = SelectedPhotosHolder.getInstance().getBitmap(photoId);

            updateCrewImageBackground(BitmapUtils.averageBrightness(crewBitmap, 1));
            showCrewImage(crewBitmap);
        } else {
            this.showErrorMessage(R.string.dialog_about_unable_to_cancel_order_title);
            this.hideCrewImage();
        }
    }


    /**
     * Picks the backdrop and close icon by brightness: below 168, for example 100, uses the crew
     * image container colour and the order-state close icon; 168 or more, for example 200, uses
     * black75 and the sharing close icon.
     */
    private void updateCrewImageBackground(final int imageBrightness) {
        if (imageBrightness < 168) {
            this.crewImageContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.select_crew_image_container_color));
            this.crewImageClose.setImageResource(R.drawable.ic_order_state_photo_close);
        } else {
            this.crewImageContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.black75));
            this.crewImageClose.setImageResource(R.drawable.ic_sharing_close);
        }
    }

    /**
     * Runs at the end of the NONE show queue so the collapsed panel keeps no content.
     */
    private void clearMiddleContainer() {
        this.removeAllChildViews(this.middleContainer);
    }

    /**
     * Show-queue callback when returning to STATE: puts the orders list back on top, resets faded
     * alphas to 1, switches the bottom view to ORDER and rebinds all three views. It then sets the
     * top container to wrap its content.
     */
    private void showStateAnimation() {
        replaceView(topContainer, ordersListView);
        bundleView.setAlpha(1f);
        ordersListView.setAlpha(1f);
        bottomView.setDisplayType(JaldaToBottomView2.DisplayType.ORDER);
        bottomView.onAttached();
        bundleView.onAttached();
        ordersListView.onAttached();
        ViewAnimationUtils.setWrapContentHeight(topContainer);
    }

    /**
     * End callback of the STATE transition, which places the bundle view in the middle container.
     */
    private void hideStateAnimation() {
        replaceView(middleContainer, bundleView);
    }

    /**
     * Show-queue callback when entering ATTRS; it sizes the bottom view to its content.
     */
    private void hideBottomStateAnimation() {
        ViewAnimationUtils.fitHeightToContent(bottomView);
    }

    /**
     * Show-queue callback for ATTRS: empties the top container, switches the bottom view to ATTRS
     * and makes the requirements list fully opaque.
     */
    private void showAttrsView() {
        removeAllChildViews(topContainer);
        this.bottomView.setDisplayType(JaldaToBottomView2.DisplayType.ATTRS);
        this.bottomView.onAttached();
        this.statusView.setAlpha(1f);
    }

    /**
     * End callback of the ATTRS transition, which places the requirements list in the middle
     * container.
     */
    private void hideAttrsView() {
        replaceView(middleContainer, statusView);
    }

    /**
     * The image view's hide callback clears the bitmap and disposes any photo load still running,
     * so a late result cannot show the overlay again.
     */
    private void hideCrewImage() {
        ViewAnimations2.setVisibilityAnimatedGone(this.crewImageContainer, false, null);
        ViewAnimations2.setVisibilityAnimatedGone(this.crewImageClose, false, null);
        ViewAnimations2.setVisibilityAnimatedGone(this.crewImageProgress, false, null);
        ViewAnimations2.setVisibilityAnimatedGone(this.crewImageView, false, this::clearCrewImage);
    }

    /**
     * Resets zoom before setting the new bitmap, so a new photo does not keep the previous zoom,
     * and caps zoom at 5x.
     */
    private void showCrewImage(final Bitmap imageBitmap) {
        this.crewImageView.resetZoom();
        this.crewImageView.setMaxZoom(5.0f);
        this.crewImageView.setImageBitmap(imageBitmap);

        ViewAnimations2.setVisibilityAnimatedGone(this.crewImageContainer, true, null);
        ViewAnimations2.setVisibilityAnimatedGone(this.crewImageClose, true, null);
        ViewAnimations2.setVisibilityAnimatedGone(this.crewImageView, true, null);
    }

    /**
     * Also called from hideCrewImage's end callback; it stops a pending load and empties the image
     * view.
     */
    private void clearCrewImage() {
        if (this.crewPhotoSubscription != null) {
            this.crewPhotoSubscription.dispose();
            this.crewPhotoSubscription = null;
        }
        this.crewImageView.resetZoom();
        this.crewImageView.setMaxZoom(5.0f);
        this.crewImageView.setImageBitmap(null);
    }

    /**
     * Click handler for the overlay's close button.
     */
    private void onCrewImageClose(final View closeButton) {
        hideCrewImage();
    }

    /**
     * Starts a pending binding: shows the middle container, binds it to the height animator and
     * empties it. The next onOrderCancelled or onOrderUpdated call finishes the binding, each only
     * while the flag is set.
     */
    @Override
    public void onOrderTimeChanged() {
        bundleBindingPending = true;
        middleContainer.setVisibility(View.VISIBLE);
        animationHelper.bindChildView(middleContainer);
        removeAllChildViews(middleContainer);
    }

    /**
     * Finishes a pending binding by expanding the panel. The bundle view is attached if the middle
     * container is empty, the child is made opaque, and the background fades in over 150 ms. The
     * mode becomes STATE. touchDragging is cleared even when nothing was pending.
     */
    @Override
    public void onOrderCancelled() {
        if (bundleBindingPending) {
            bundleBindingPending = false;
            middleContainer.setVisibility(View.VISIBLE);
            if (middleContainer != null && middleContainer.getChildAt(0) == null) {
                attachView(middleContainer, bundleView);
            }
            animationHelper.expandView(middleContainer);
            animationHelper.bindChildView(middleContainer);

            if (transparentBackground.getVisibility() != View.VISIBLE) {
                transparentBackground.setVisibility(View.VISIBLE);
            }

            if (animationHelper.getChildView() != null && animationHelper.getChildView().getAlpha() < 1f) {
                animationHelper.getChildView().setAlpha(1f);
            }

            if (transparentBackground.getAlpha() < 1f) {
                transparentBackground.animate()
                    .alpha(1f)
                    .setDuration(150)
                    .start();
            }

            bundleView.onAttached();

            applyDisplayMode(DisplayMode.STATE);
        }
        touchDragging = false;
    }

    @Override
    public void onPreScreenCrewsShown() {
        // Do nothing
    }

    /**
     * Finishes a pending binding by collapsing the panel. The middle container is hidden and
     * emptied, the orders list is put back on top if missing, and the background fades out over
     * 150 ms and is then hidden. The bottom view returns to ORDER and the mode becomes NONE.
     * touchDragging is always cleared.
     */
    @Override
    public void onOrderUpdated() {
        if (bundleBindingPending) {
            bundleBindingPending = false;
            middleContainer.setVisibility(View.GONE);
            middleContainer.removeAllViews();
            animationHelper.hideView(middleContainer);
            animationHelper.bindChildView(middleContainer);
            if (topContainer.indexOfChild(ordersListView) == -1) {
                ordersListView.setVisibility(View.VISIBLE);
                ordersListView.setAlpha(1f);
                this.attachView(topContainer, ordersListView);
            }

            if (animationHelper.getChildView() != null && animationHelper.getChildView().getAlpha() < 1f) {
                animationHelper.getChildView().setAlpha(1f);
            }

            if (transparentBackground.getAlpha() > 0f) {
                transparentBackground.animate()
                    .alpha(0f)
                    .setDuration(150)
                    .withEndAction(() -> {
                        hideOverlay();
                    })
                    .start();
            }

            bottomView.setDisplayType(JaldaToBottomView2.DisplayType.ORDER);
            bottomView.onAttached();
            bundleView.onAttached();

            applyDisplayMode(DisplayMode.NONE);
        }
        touchDragging = false;
    }

    /**
     * Disposes first because subscribeVelvaDex does nothing while a subscription is already held.
     */
    @Override
    public void onVelvaDexChanged() {
        disposeVelvaDex();
        subscribeVelvaDex();
    }

    /**
     * The mode is set to STATE before the animation starts, so swipes and map touches are already
     * accepted while it runs.
     */
    @Override
    public void onCloseAttrsRequested() {
        applyDisplayMode(DisplayMode.STATE);
        final Queue hiding = transitionManager.createHideAllQueue();
        final Queue showing = transitionManager.createShowQueue(DisplayMode.STATE, null, this::showStateAnimation);

        transitionRunner.start(showing, hiding, this::hideStateAnimation);
    }

    @Override
    public void onStateReset() {
        // Do nothing
    }

    /**
     * Entering ATTRS turns off swipes and map touches at once, since both check for STATE or NONE.
     */
    @Override
    public void onWorkAttrsClicked() {
        applyDisplayMode(DisplayMode.ATTRS);
        final Queue hiding = transitionManager.createHideAllQueue();
        final Queue showing = transitionManager.createShowQueue(DisplayMode.ATTRS, this::hideBottomStateAnimation, this::showAttrsView);

        transitionRunner.start(showing, hiding, this::hideAttrsView);
    }

    @Override
    public void onCityChanged(final CityInfo cityInfo) {
        // Do nothing
    }

    /**
     * All back handling goes through handleBack.
     */
    @Override
    public void onBackPressed() {
        handleBack();
    }

    /**
     * SYSTEM follows each day or night change. DARK only applies a switch to night, and WHITE only
     * a switch to day, so a system change the other way does not override the user's choice. The
     * marker icon cache is always cleared and the activity recreated, so icons are drawn again for
     * the new theme.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        if (SessionDataLoader.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            switch (newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) {
                case Configuration.UI_MODE_NIGHT_NO:
                    SessionDataLoader.getInstance().setNightModeEnabled(Boolean.FALSE);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    SessionDataLoader.getInstance().setNightModeEnabled(Boolean.TRUE);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
            }
        } else if (SessionDataLoader.getInstance().getDarkMode() == DarkMode.DARK) {
            if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                SessionDataLoader.getInstance().setNightModeEnabled(Boolean.TRUE);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else if (SessionDataLoader.getInstance().getDarkMode() == DarkMode.WHITE) {
            if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                SessionDataLoader.getInstance().setNightModeEnabled(Boolean.FALSE);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }
        MarkerIconFactory.clearBitmapCache();
        super.onConfigurationChanged(newConfig);
        recreate();
    }

    /**
     * When the feature is unavailable it shows the dialog and returns before the layout is set, so
     * none of the fields below are initialised. bindViews must run before any step that reads the
     * containers. loadBundles is subscribed early, but its results arrive later on the main
     * thread, after the views below exist.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!canUseJaldaTo()) {
            showNotAvailable();
            return;
        }

        this.setMode(MenuActivity.MenuMode.SELECT_CREW_ACTIVITY);

        this.initLayout(R.layout.activity_special_transport_status);
        this.bindViews();

        this.initMapFragment();
        this.initOrdersButton();
        this.loadBundles();
        this.initStatusView();
        this.setupBackgroundClick();
        this.setupDragTouch();
        this.setupContainerTouch(topContainer);
        this.setupContainerTouch(middleContainer);
        this.initGestureDetector();
        this.initBottomStateViews();
        this.showDefaultViews();
        this.setupLayoutListener();
        this.initCrewImageViews();

        GarlaVexManager.getInstance().markFinished();
    }

    /**
     * Both content containers are made interceptable so onContainerTouch can share their gestures
     * with the drag handler.
     */
    private void bindViews() {
        this.allContainer = findViewById(R.id.all_container);
        this.topContainer = findViewById(R.id.top_container);
        topContainer.setInterceptable(true);
        this.middleContainer = findViewById(R.id.middle_container);
        middleContainer.setInterceptable(true);
        this.draggableContainer = findViewById(R.id.draggable_container);
        this.bottomContainer = findViewById(R.id.bottom_container);
        this.ordersCountView = findViewById(R.id.orders_count);
        this.ordersButton = findViewById(R.id.orders_button);
        this.mapTouchableLayer = findViewById(R.id.map_touchable_layer);
        this.transparentBackground = findViewById(R.id.transparent_black_background);
    }

    /**
     * The layout listener fires once after the first layout and removes itself, so the animation
     * factory is initialised with measured sizes. The factory, queue runner and height animator
     * are created synchronously below, before that callback runs.
     */
    private void setupLayoutListener() {
        this.allContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                allContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                transitionManager.init(allContainer);
            }
        });


        this.transitionManager = new AnimationQueueFactory(allContainer, this);
        this.transitionRunner = new AnimationQueueRunner();
        this.animationHelper = new HeightDragAnimator(this);
    }

    /**
     * Swipes are handled only when the panel is in STATE or NONE; ATTRS turns them off.
     */
    private boolean isSwipeEnabled() {
        return displayMode == DisplayMode.STATE || displayMode == DisplayMode.NONE;
    }

    /**
     * Clears every stored subscription and the map listener, drops the child views and resets the
     * bundle flags, then clears Glide's memory cache.
     */
    @Override
    protected void onDestroy() {
        this.disposables.clear();

        if (this.mapFragment != null) {
            this.mapFragment.release();
            this.mapFragment.setListener(null);
        }
        this.mapFragment = null;
        this.bottomView = null;
        this.bundleView = null;
        this.ordersListView = null;
        this.bundleCanceled = false;
        this.bundleFinished = false;

        Glide.get(this).clearMemory();
        super.onDestroy();
    }

    /**
     * Saves the map state and cancels its timer, hides the map, stops road-event polling and stops
     * watching connectivity.
     */
    @Override
    protected void onPause() {
        this.pauseMap();
        this.hideMap();
        this.disposeVelvaDex();
        this.unregisterConnectivityReceiver();
        super.onPause();
    }

    /**
     * The map is shown after a one-second timer rather than at once. A finished-bundle dialog that
     * was deferred while paused is shown here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        this.registerConnectivityReceiver();

        this.updateOrdersCounter();
        this.subscribeVelvaDex();
        this.startMapRefreshTimer();

        this.trackScreen();

        if (this.bundleFinishedPending) {
            this.bundleFinishedPending = false;
            this.showBundleFinishedDialog();
        }
    }

    /**
     * Rechecks availability for every new intent before acting on any push data.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        if (!canUseJaldaTo()) {
            showNotAvailable();
            return;
        }

        handleNewIntent();
    }

    /**
     * Acts only when the push carries both an order id and a bundle id, and clears the push data
     * once both are present. pendingOrderId is set only when both ids parse. For a different
     * bundle that is in the map, polling is restarted for it and refreshBundleViews later selects
     * the pending order. For the current bundle the order is selected at once; for example order
     * "42" in current bundle "7" calls selectOrder(42) unless 42 is already current.
     */
    private void handleNewIntent() {
        final PushMessageHandler pushMessageHandler = PushMessageHandler.getInstance();
        final JaldaToRepository bundleRepository = JaldaToRepository.getInstance();
        final String orderIdText = pushMessageHandler.orderId();
        final String bundleIdText = pushMessageHandler.orderBundleId();
        if (bundleIdText == null || bundleIdText.isEmpty() || orderIdText == null || orderIdText.isEmpty()) {
            return;
        }
        pushMessageHandler.reset();

        long orderId = -1L;
        long bundleId = -1L;
        try {
            orderId = Long.parseLong(orderIdText);
            bundleId = Long.parseLong(bundleIdText);
            pendingOrderId = orderId;
        } catch (NumberFormatException e) {
            AppLogger.getInstance().logException(e);
        }
        // -1 is the value for an id that did not parse, so an id that parses to -1 is rejected
        // too.
        if (orderId == -1L || bundleId == -1L) {
            return;
        }

        if (bundleRepository.getBundleId() != bundleId) {
            final Map<OrderBundle, List<JaldaToOrder>> bundleMap = bundleRepository.getBundleMap();
            if (bundleMap == null || bundleMap.isEmpty()) {
                return;
            }
            for (OrderBundle bundle : bundleMap.keySet()) {
                if (bundle != null && bundle.getId() == bundleId) {
                    // switch to the requested bundle and reload it
                    if (this.bundleSubscription != null) {
                        this.bundleSubscription.dispose();
                        this.bundleSubscription = null;
                    }
                    // Makes the next display refresh do a full rebind through refreshBundleViews
                    // rather than ensureChildViews.
                    displayRefreshPending = true;
                    bundleRepository.setBundleId(bundle.getId());
                    bundleRepository.setOrderBundle(bundle);
                    loadBundles();
                    break;
                }
            }
        } else {
            final JaldaToOrder currentOrder = bundleRepository.getCurrentOrder();
            if (currentOrder != null && currentOrder.getId() != orderId) {
                ordersListView.selectOrder(orderId);
            }
        }
    }

    /**
     * Logs this screen to analytics each time it resumes.
     */
    private void trackScreen() {
        AnalyticsTracker.getInstance().logCurrentScreen(this, AnalyticsScreens.SPECIAL_TRANSPORT_STATUS, this.getClass(), new Bundle());
    }

    /**
     * Checks the network again before dismissing the no-internet dialog.
     */
    @Override
    protected void onConnectivityRestored() {
        if (isNetworkAvailable()) {
            clearNoInternetDialog();
        }
    }

    /**
     * Checks the network again before showing the no-internet dialog.
     */
    @Override
    protected void onConnectivityLost() {
        if (!isNetworkAvailable()) {
            showNoInternetDialog();
        }
    }

    /**
     * Snackbar shown on the root container, used for the photo and order errors above.
     */
    @Override
    public void showErrorMessage(final int resId) {
        this.showSnackbarById(allContainer, resId, false);
    }

    /**
     * Clears the bundle, crew types and location, turns destinations back on and sets the
     * departure time to now. It then reloads orders, and on success subscribeBundles leaves for
     * the main screen.
     */
    private void resetAndReload() {
        JaldaToRepository.getInstance().removeOrderBundle();
        JaldaToRepository.getInstance().resetState();
        CrewTypeManager.getInstance().reset();
        JaldaToRepository.getInstance().setUseDestinations(true);
        OrderController.getInstance().setDepartureTimeNow();
        LocationState.getInstance().resetLocationTime();
        LocationState.getInstance().setCurrentLocation(null);
        this.subscribeBundles();
    }

    /**
     * End action of the fade-out in onOrderUpdated, so the overlay stops taking clicks once it is
     * transparent.
     */
    private void hideOverlay() {
        transparentBackground.setVisibility(View.GONE);
    }

    /**
     * One-shot 1000 ms delay before showing the map, held in disposables so it is dropped on
     * destroy.
     */
    private void startMapRefreshTimer() {
        final Disposable subscription = Completable.timer(1_000L, TimeUnit.MILLISECONDS)
            .subscribeOn(IoScheduler.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe(
                this::showMap,
                AppLogger.getInstance()::logException
            );
        disposables.add(subscription);
    }

    /**
     * Saves the map state and cancels the map's own timer before the map is hidden in onPause.
     */
    private void pauseMap() {
        if (this.mapFragment != null) {
            this.mapFragment.updateMapState();
            this.mapFragment.cancelTimerSubscription();
        }
    }

    /**
     * In STATE or NONE mode, a bundle switch triggers a full rebind and any other refresh creates
     * missing views. ATTRS mode leaves the panel as it is. The order state is refreshed in every
     * mode.
     */
    private void onDisplayRefresh() {
        if (displayMode == DisplayMode.STATE || displayMode == DisplayMode.NONE) {
            if (displayRefreshPending) {
                displayRefreshPending = false;
                refreshBundleViews();
            } else {
                ensureChildViews();
            }
        }
        refreshOrderState();
    }

    /**
     * Rebinds everything for a newly selected bundle. When a push order is pending, that order
     * becomes current and pendingOrderId goes back to 0; if it is not in the list, it stays
     * pending. With nothing pending (0), the first order of the bundle becomes current.
     */
    private void refreshBundleViews() {
        final JaldaToRepository bundleRepository = JaldaToRepository.getInstance();
        final JaldaToBottomView2.DisplayType displayType = JaldaToBottomView2.DisplayType.ORDER;
        this.bottomView.setDisplayType(displayType);
        this.bottomStateView.setDisplayType(displayType);
        this.bottomView.onAttached();
        ordersListView.setOrders(bundleRepository.getBundleList());
        ordersListView.updatePager();

        final List<JaldaToOrder> transportOrders = bundleRepository.getBundleMap().get(bundleRepository.getOrderBundle());
        if (transportOrders != null && !transportOrders.isEmpty()) {
            if (pendingOrderId != 0L) {
                for (JaldaToOrder order : transportOrders) {
                    if (order != null && order.getId() == pendingOrderId) {
                        bundleRepository.setCurrentOrder(order);
                        ordersListView.setSingleLine(true);
                        ordersListView.setStatusText(JaldaToOrder.getStatusString(order.getState()));
                        ordersListView.selectOrder(pendingOrderId);
                        pendingOrderId = 0L;
                        break;
                    }
                }
            } else {
                bundleRepository.setCurrentOrder(transportOrders.get(0));
                ordersListView.setSingleLine(true);
                ordersListView.setStatusText(JaldaToOrder.getStatusString(transportOrders.get(0).getState()));
            }
        }
        this.bundleView.setCurrentBundle(bundleRepository.getOrderBundle());
        this.bundleView.onAttached();
    }

    /**
     * Creates each missing child view lazily, then makes sure each container holds the expected
     * view type. The top container is left alone in ATTRS mode, where showAttrsView has emptied it
     * on purpose.
     */
    private void ensureChildViews() {
        if (bottomView == null) {
            initBottomView();
            setupDriverCallClick();
        }

        if (bottomContainer != null && !(bottomContainer.getChildAt(0) instanceof JaldaToBottomView2)) {
            this.replaceViewById(R.id.bottom_container, this.bottomView);
        }

        if (ordersListView == null) {
            initOrdersList();
            ordersListView.setImagesClickHandler(this);
        }

        if (topContainer != null && displayMode != DisplayMode.ATTRS && !(topContainer.getChildAt(0) instanceof CrewInfoView2)) {
            this.replaceViewById(R.id.top_container, this.ordersListView);
        }

        if (bundleView == null) {
            initBundleView();
        }
    }

    /**
     * The map argument is not read; the refresh reads the repository.
     */
    private void onOrdersMapChanged(final Map<OrderBundle, List<JaldaToOrder>> bundles) {
        onDisplayRefresh();
    }

    /**
     * Static bridge so the retry filter lambda can call the instance's shouldShowError.
     */
    private static boolean handleLoadError(final BundlesStatusActivity activity, final Throwable error) {
        return activity.shouldShowError(error);
    }

    /**
     * Ignores the emitted map; it passes only while the repository has no departure timezone.
     */
    private static boolean isDepartureTimezoneUnset(final JaldaToRepository bundleRepository, final Map<OrderBundle, List<JaldaToOrder>> bundles) {
        return bundleRepository.getDepartureTimezone() == null;
    }

    /**
     * Ignores the bundle list and fetches the full order map, which the chain then delivers on the
     * main thread.
     */
    private static Publisher<Map<OrderBundle, List<JaldaToOrder>>> loadOrdersSource(final JaldaToRepository jaldaToRepository, final List orders) {
        return jaldaToRepository.loadOrders()
            .toFlowable()
            .subscribeOn(IoScheduler.io());
    }

    /**
     * Ignores the work types and returns the repository's bundle publisher, which drives the rest
     * of the chain.
     */
    private static Publisher<List<OrderBundle>> pollOrdersSource(final JaldaToRepository jaldaToRepository, final List workTypes) {
        return jaldaToRepository.createOrderFromBundle();
    }

    /**
     * Ignores the map and returns the timezone-change stream from DepartureTimeManager.
     */
    private static SingleSource<TaxophoneTimeZone> observeCurrentTimezone(final Map<OrderBundle, List<JaldaToOrder>> bundles) {
        return DepartureTimeManager.getInstance().observeCurrentTimeZoneChanges();
    }

    /**
     * Clears the field as well, so subscribeVelvaDex can subscribe again.
     */
    private void disposeVelvaDex() {
        if (this.velvaDexSubscription != null) {
            this.velvaDexSubscription.dispose();
            this.velvaDexSubscription = null;
        }
    }

    /**
     * Needs an auth token and cached road-event data, and does nothing while a subscription is
     * already held. Event types are fetched first and their value discarded; after that the event
     * poll runs, and each list it emits redraws the map.
     */
    private void subscribeVelvaDex() {
        if (!AuthProvider.getInstance().hasToken()) return;

        final VelvaDexRepository velvaDexRepository = VelvaDexRepository.getInstance();
        if (!velvaDexRepository.hasCachedState()) return;
        if (this.velvaDexSubscription == null) {
            this.velvaDexSubscription = velvaDexRepository.fetchEventTypes()
                .ignoreElement()
                .subscribeOn(IoScheduler.io())
                .andThen(velvaDexRepository.pollVelvaDex())
                .subscribeOn(IoScheduler.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onVelvaDexLoaded, AppLogger.getInstance()::logException);
        }
    }

    /**
     * The list is not used here; the map reads road events from the repository when refreshed.
     */
    private void onVelvaDexLoaded(final List<RoadEvent> velvaDex) {
        VelvaDexRepository.getInstance().setUpdating(true);
        if (mapFragment != null) {
            mapFragment.refreshMap();
        }
    }

    /**
     * Unboxes the value for cancelBundle's filter.
     */
    private static boolean isTrue(final Boolean b) {
        return b;
    }

    /**
     * Rebinds the bundle view when a non-null timezone arrives, as long as the view exists.
     */
    private void onTimeZoneChanged(final TaxophoneTimeZone timeZone) {
        if (timeZone != null && bundleView != null) {
            bundleView.onAttached();
        }
    }

    /**
     * Listener passed to runTransition, so the orders list rebinds only after the collapse
     * animation ends.
     */
    private void refreshOrdersList() {
        ordersListView.onAttached();
    }

    /**
     * If no order is current, the first order of the current bundle is chosen. With a bundle, it
     * rebinds the bundle, bottom and map views, and a changed order list resets the animator's
     * cached height. With no bundle left, the finished dialog is shown once, or deferred until
     * resume, and all subscriptions are cleared.
     */
    private void refreshOrderState() {
        final JaldaToRepository bundleRepository = JaldaToRepository.getInstance();
        JaldaToOrder currentOrder = bundleRepository.getCurrentOrder();

        if (currentOrder == null) {
            final OrderBundle currentBundle = bundleRepository.getOrderBundle();
            final Map<OrderBundle, List<JaldaToOrder>> bundleMap = bundleRepository.getBundleMap();

            if (bundleMap != null && currentBundle != null) {
                final List<JaldaToOrder> transportOrders = bundleMap.get(currentBundle);
                if (transportOrders != null && !transportOrders.isEmpty()) {
                    currentOrder = transportOrders.get(0);
                    bundleRepository.setCurrentOrder(currentOrder);
                }
            }
        }

        final OrderBundle bundle = bundleRepository.getOrderBundle();
        if (bundle != null) {
            final List<JaldaToOrder> transportOrders = bundleRepository.getBundleMap().get(bundle);
            // True only when the bundle has more than one order; it controls the pager indicator,
            // for example shown for 3 orders and hidden for 1.
            final boolean useSingleLine = transportOrders != null && transportOrders.size() > 1;

            this.bundleView.setCurrentBundle(bundleRepository.getOrderBundle());
            this.bundleView.setJaldaToOrder(currentOrder);
            this.bundleView.onAttached();

            this.bottomView.onAttached();

            if (this.mapFragment != null) {
                this.mapFragment.refreshMap();
            }

            final boolean listUpdated = ordersListView.isListChanged(bundleRepository.getBundleList());
            if (listUpdated) {
                animationHelper.resetCachedHeight();
            }

            ordersListView.setOrders(bundleRepository.getBundleList());

            // With no current order the list shows multiple lines without an indicator. The status
            // text is set only for a NEW bundle, and the cancel/finish check still runs before
            // returning.
            if (currentOrder == null) {
                AppLogger.getInstance().debug(getClass(), "currentOrder == null");
                ordersListView.setSingleLine(false);
                ordersListView.setIndicatorVisible(false);
                if (bundleRepository.getOrderBundle().getState() == OrderBundle.State.NEW) {
                    ordersListView.setStatusText(JaldaToOrder.getStatusString(null));
                }
                this.refreshAfterOrderChange();
                this.bottomView.setCancelButtonText(R.string.special_transport_cancel_bundle);
                return;
            }

            this.refreshAfterOrderChange();

            final String state = currentOrder.getState();
            // An empty order state returns early, skipping the list rebind and the cancel button
            // text.
            if (TextUtils.isEmpty(state)) return;
            AppLogger.getInstance().debug(getClass(), state);
            ordersListView.setSingleLine(true);
            ordersListView.setIndicatorVisible(useSingleLine);
            ordersListView.setStatusText(JaldaToOrder.getStatusString(state));

            // An unchanged list rebinds in place; a changed list is rebound only after the
            // collapse transition ends.
            if (!listUpdated) {
                ordersListView.onAttached();
            } else {
                runTransition(this::refreshOrdersList);
            }

            // When every order is completed the button shows the close text, which matches
            // onCancelRequested closing without a confirmation.
            if (allOrdersCompleted()) {
                this.bottomView.setCancelButtonText(R.string.special_transport_close_bundle);
            } else {
                this.bottomView.setCancelButtonText(R.string.special_transport_cancel_bundle);
            }
        } else {
            if (!bundleFinished) {
                bundleFinished = true;
                showDefaultViews();
                if (isActivityResumed()) {
                    showBundleFinishedDialog();
                } else {
                    bundleFinishedPending = true;
                }

                // Clearing the composite stops polling and every timer, so this branch runs at
                // most once per bundle.
                this.disposables.clear();
            }
        }
    }

    /**
     * A bundle in which every order is cancelled and which is not new shows the cancelled dialog
     * once. Otherwise the finished dialog needs all orders finished, a bundle that is not new, no
     * cancel in progress and no earlier finished dialog. Both dialog paths clear the
     * subscriptions; the early return keeps them running.
     */
    private void refreshAfterOrderChange() {
        final JaldaToRepository bundleRepository = JaldaToRepository.getInstance();
        if (allOrdersCanceled() && !bundleRepository.getOrderBundle().isNew() && !bundleCanceled) {
            this.showDefaultViews();
            showBundleCanceledDialog();
        } else {
            if (!allOrdersFinished() || bundleRepository.getOrderBundle().isNew() || bottomView.isCancelInProgress() || bundleFinished) {
                return;
            }
            this.showDefaultViews();
            if (isActivityResumed()) {
                showBundleFinishedDialog();
            } else {
                bundleFinishedPending = true;
            }
        }
        this.disposables.clear();
    }

    /**
     * Created in setupLayoutListener; the runner plays a show queue and a hide queue together and
     * calls an end action when both are done.
     */
    private AnimationQueueRunner transitionRunner;
    private AnimationQueueFactory transitionManager;

    /**
     * Holds every long-lived subscription. It is cleared on destroy and also as soon as the bundle
     * ends.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private MapViewTouchableLayer mapTouchableLayer;

    private View transparentBackground;

    /**
     * May be null when attachMap returned no map, so every use is null-checked.
     */
    private BaseMapView mapFragment;

    private ViewGroup allContainer;
    private InterceptableFrameLayout topContainer;
    private InterceptableFrameLayout middleContainer;
    private ViewGroup draggableContainer;
    private ViewGroup bottomContainer;

    private TextView ordersCountView;
    private View ordersButton;
    private RequirementsListView statusView;

    private CrewInfoView2 ordersListView;
    private BundleInfoView bundleView;
    private JaldaToBottomView2 bottomView;
    private BottomStateView bottomStateView;
    private TopStateView topStateView;

    private FrameLayout crewImageContainer;
    private TouchImageView crewImageView;
    private ImageView crewImageClose;
    private ProgressBar crewImageProgress;

    /**
     * Starts as NONE. STATE and NONE allow swipes and map touches; ATTRS shows the requirements
     * list and blocks them.
     */
    private DisplayMode displayMode = DisplayMode.NONE;
    @Keep
    public enum DisplayMode {
        STATE,
        ATTRS,
        NONE
    }

    /**
     * Null or NOT_DETECTED until the detector reports a direction; reset to NOT_DETECTED when each
     * gesture ends.
     */
    private SwipeDetector.SwipeDirection swipeDirection;
    private SwipeDetector swipeDetector;
    /**
     * Set when a drag starts on the draggable container and cleared by onOrderCancelled or
     * onOrderUpdated; MOVE events reach the animator only while it is set.
     */
    private boolean touchDragging;
    private HeightDragAnimator animationHelper;

    /**
     * Order id from a push waiting to be selected after a bundle switch; 0 means none.
     */
    private long pendingOrderId;

    /**
     * displayRefreshPending asks for a full rebind on the next refresh. bundleCanceled and
     * bundleFinished keep each end dialog from showing twice. bundleFinishedPending defers the
     * finished dialog until onResume.
     */
    private boolean displayRefreshPending;
    private boolean bundleCanceled;
    private boolean bundleFinished;
    private boolean bundleBindingPending;
    private boolean bundleFinishedPending;

    private Disposable userInteractionTimer;
    private Disposable bundleSubscription;
    private Disposable velvaDexSubscription;
    private Disposable bundlesReloadSubscription;
    private Disposable crewPhotoSubscription;

    /**
     * Static helpers that read the current order's crew from JaldaToRepository to decide how the
     * call button reaches someone.
     */
    public abstract static class DriverPhoneHelper {
        static boolean isDriverCallable() {
            return DriverPhoneHelper.isCallPossible();
        }

        static String getDriverPhoneNumber() {
            return DriverPhoneHelper.readDriverPhone();
        }

        /**
         * True only when calling the driver is enabled and the current order has crew info.
         */
        private static boolean isCallPossible() {
            return OrderController.getInstance().isCallDriverEnabled() && getCurrentCrew() != null;
        }

        /**
         * Looks up the selected VTM's company phone; null or empty counts as missing.
         */
        public static boolean hasVtmPhoneNumber() {
            final VtmInfo vtm = GarlaVexManager.getInstance().findSelectedVtm();
            return !TextUtils.isEmpty(TaxiCompanyRepository.getInstance().getCompanyPhone(vtm));
        }

        public static boolean hasDriverPhoneNumber() {
            return !TextUtils.isEmpty(DriverPhoneHelper.readDriverPhone());
        }

        /**
         * Null when there is no current order or the order has no crew.
         */
        private static CrewInfo getCurrentCrew() {
            final JaldaToOrder currentOrder = JaldaToRepository.getInstance().getCurrentOrder();
            if (currentOrder == null) {
                return null;
            }
            return currentOrder.getCrewInfo();
        }

        /**
         * Returns null when there is no current crew, so callers test the result with
         * TextUtils.isEmpty.
         */
        private static String readDriverPhone() {
            final CrewInfo crewInfo = getCurrentCrew();
            if (crewInfo == null) return null;
            return crewInfo.getDriverPhone();
        }
    }

}
