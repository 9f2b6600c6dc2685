package com.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.material.tabs.TabLayout;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.activities.base.OrdersCounterActivity;
import com.zenrenix.taxophone.view.view.select_crew.OrderContentView;

import app.log.AppLogger;
import app.order.OrderController;
import app.rx.schedulers.IoScheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Screen of the active order: its state, the crews to choose from and the order editing, inside
 * the drawer menu. The order state is followed while the screen is shown.
 */
public class SelectCrewActivity extends OrdersCounterActivity {

    /**
     * Run once when the screen finishes; each start replaces it.
     */
    private static BaseActivity.VoidCallback finishCallback;

    private final CompositeDisposable disposables = new CompositeDisposable();
    private Disposable stateSubscription;
    private OrderContentView orderView;
    private TabLayout tabLayout;

    public static void start(Context context) {
        startWithCallback(context, null);
    }

    public static void startWithCallback(Context context, BaseActivity.VoidCallback callback) {
        finishCallback = callback;
        Intent intent = new Intent(context, SelectCrewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Same start, entering from the right.
     */
    public static void startWithSlideRight(Context context, BaseActivity.VoidCallback callback) {
        startWithCallback(context, callback);
        if (context instanceof android.app.Activity) {
            ((android.app.Activity) context).overridePendingTransition(
                    android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        }
    }

    static void onCrewStateChanged(SelectCrewActivity activity) {
        activity.orderView.refreshAllEditViews();
    }

    static OrderContentView getOrderView(SelectCrewActivity activity) {
        return activity.orderView;
    }

    static void startOrderRefresh(SelectCrewActivity activity) {
        activity.followOrderState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMode(MenuMode.SELECT_CREW_ACTIVITY);
        initLayout(R.layout.activity_select_crew);

        tabLayout = findViewById(R.id.select_crew_tab_layout);
        orderView = new OrderContentView(this);
        replaceViewById(R.id.select_crew_content_container, orderView);
        orderView.createViews();
        followOrderState();
    }

    public TabLayout getTabLayout() {
        return tabLayout;
    }

    private void followOrderState() {
        if (stateSubscription != null) {
            stateSubscription.dispose();
        }
        stateSubscription = OrderController.getInstance().observeOrderState()
                .subscribeOn(IoScheduler.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(order -> orderView.refreshDetailAndRequirements(),
                        error -> AppLogger.getInstance().logException((Throwable) error));
        disposables.add(stateSubscription);
    }

    /**
     * Sends the edited order; the screen then shows it as updated.
     */
    void updateOrder() {
        orderView.setOrderUpdatedNow(true);
        orderView.setLoading(true);
        disposables.add(OrderController.getInstance().sendOrderUpdate()
                .subscribeOn(IoScheduler.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onOrderUpdated(), error -> onOrderUpdateFailed((Throwable) error)));
    }

    private void onOrderUpdated() {
        orderView.setLoading(false);
        orderView.setOrderUpdatedNow(false);
        orderView.refreshAllEditViews();
    }

    private void onOrderUpdateFailed(Throwable error) {
        AppLogger.getInstance().logException(error);
        orderView.setLoading(false);
        orderView.setOrderUpdatedNow(false);
        showErrorMessage(R.string.dialog_network_error_msg);
    }

    public void showErrorMessage(int resId) {
        showSnackbarById(findViewById(R.id.select_crew_content_container), resId, false);
    }

    @Override
    public void finish() {
        super.finish();
        BaseActivity.VoidCallback callback = finishCallback;
        finishCallback = null;
        if (callback != null) {
            callback.call();
        }
    }

    @Override
    protected void onDestroy() {
        disposables.dispose();
        super.onDestroy();
    }
}
