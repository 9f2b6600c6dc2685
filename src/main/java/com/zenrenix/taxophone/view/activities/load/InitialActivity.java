/*
 * Starts the app: it stores what the launching intent carries, loads the VTM group on a background
 * thread, and then either opens the next screen or loads the session data of the selected VTM.
 * Once that data is ready, the PIN work mode decides between PIN entry, the PIN intro and going
 * straight on. Every PIN and dialog callback ends in openMainScreen, showPinView or finish.
 * Request results reach the main thread through Rx, and each subscription is kept in
 * subscriptions.
 */
package com.zenrenix.taxophone.view.activities.load;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.taxophone.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.taxophone.provider.vtm_group_provider.models.VtmInfo;
import com.zenrenix.taxophone.ui.current_orders.CurrentOrdersActivity;
import com.zenrenix.taxophone.utils.Util;
import com.zenrenix.taxophone.view.activities.MainActivity;
import com.zenrenix.taxophone.view.activities.base.ClientOrderActivity;

import java.util.HashMap;
import java.util.Map;

import app.company.TaxiCompanyRepository;
import app.contract.InitialView;
import app.garlavex.GarlaVexManager;

import app.log.AppLogger;
import app.order.OrderController;
import app.promotion.PromotionRepository;
import app.rx.schedulers.IoScheduler;
import app.startup.SessionDataLoader;
import app.ui.pin.PinCodeView;
import app.ui.pin.PinInfoView;
import app.util3.PhoneDialer;
import auth.AuthProvider;
import io.reactivex.android.schedulers.AndroidSchedulers;
import privitec.PriviTecException;
import push.PushMessageHandler;

/**
 * Launcher. Hands deep links, favourite shortcuts and a relaunch departure to their handlers,
 * loads the VTM group and the session data of the selected VTM, asks for the PIN when offline
 * mode needs one, then opens the orders list or the main screen. Without a selected VTM the
 * city/VTM choice opens instead.
 */
public class InitialActivity extends ClientOrderActivity implements InitialView {

    /**
     * Push payload put here by startWithPush and read back in handleIntent.
     */
    private static final String EXTRA_PUSH = "com.zenrenix.taxophone.push_extra";
    /**
     * Read in handleIntent as a long; when it is absent the default -1 skips the favourite lookup.
     */
    private static final String EXTRA_FAVORITE_ID = "FAVORITE_ID";
    private static final String EXTRA_DEPARTURE = "DEPARTURE_STRING";

    public static void start(Context context) {
        Intent intent = new Intent(context, InitialActivity.class);
        // NEW_TASK allows a start from a non-activity context, and CLEAR_TASK drops every screen
        // below, so the loader becomes the root.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Restarts the loading with the push payload of another VTM; it is stored again in
     * handleIntent.
     */
    public static void startWithPush(Context context, Map data) {
        Intent intent = new Intent(context, InitialActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (data != null) {
            // The payload is copied into a HashMap because an intent extra must be Serializable
            // and the Map interface is not.
            intent.putExtra(EXTRA_PUSH, new HashMap<String, String>(data));
        }
        context.startActivity(intent);
    }

    private void bindViews() {
        splashView = findViewById(R.id.splash_root);
        logoImage = findViewById(R.id.splash_logo);
        progressBar = findViewById(R.id.splash_progress);
        secondaryProgressBar = findViewById(R.id.splash_secondary_progress);
        contentContainer = findViewById(R.id.content_container);
        topBar = findViewById(R.id.top_bar_view);
    }

    @Override
    public void handleIntent() {
        Intent intent = getIntent();
        // When no push extra is present this is null and the push handler is left untouched.
        HashMap<String, String> push = (HashMap) intent.getSerializableExtra(EXTRA_PUSH);
        if (push != null) {
            PushMessageHandler.getInstance().setData(push);
            // A payload without a "type" key sets a null action.
            PushMessageHandler.getInstance().setAction(push.get("type"));
        }

        // Promotions see every view intent; auth only gets it when a data URI is present.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            PromotionRepository.getInstance().handleDeepLink(intent);
            if (intent.getData() != null) {
                AuthProvider.getInstance().handleDeepLink(intent.getData());
            }
        }

        String departure = intent.getStringExtra(EXTRA_DEPARTURE);
        // isEmpty covers both a missing extra and an empty string.
        if (!TextUtils.isEmpty(departure)) {
            OrderController.getInstance().setDepartureAddress(
                    new Gson().fromJson(departure, AddressBeforeCreating.class));
        }

        long favoriteId = intent.getLongExtra(EXTRA_FAVORITE_ID, -1);
        // Any id from 0 up counts, so id 0 is loaded and -1 is not.
        if (favoriteId >= 0) {
            // The favourite is read on the IO scheduler and set as address slot 1 on the main
            // thread. A failed read is only logged and launching goes on.
            subscriptions.add(SavedAddressesProvider.getInstance().loadAddressById(favoriteId)
                    .subscribeOn(IoScheduler.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(address -> OrderController.getInstance()
                                    .setAddress(1, new AddressBeforeCreating((HistoryAddress) address)),
                            error -> AppLogger.getInstance().logException((Throwable) error)));
        }
    }

    @Override
    public void startLoading() {
        // reloadData runs startLoading again, so views are bound anew on every load.
        bindViews();
        showLoadingState();
        // The group load passes no value on; only its completion calls onGroupLoaded.
        subscriptions.add(GarlaVexManager.getInstance().loadGroup(false)
                .subscribeOn(IoScheduler.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onGroupLoaded, this::onLoadError));
    }

    private void onGroupLoaded() {
        VtmInfo vtm = GarlaVexManager.getInstance().findSelectedVtm();
        // Session data is not loaded in this case, and the PIN check is skipped with it.
        if (vtm == null || GarlaVexManager.getInstance().isVtmSelectionRequired()) {
            openNextScreen();
            return;
        }
        SessionDataLoader.getInstance().loadAllData(vtm);
        // firstElement takes a single emission of the loaded subject, so onDataLoaded runs at most
        // once per load.
        subscriptions.add(SessionDataLoader.getInstance().getLoadedSubject()
                .firstElement()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loaded -> onDataLoaded(), error -> onLoadError((Throwable) error)));
    }

    /**
     * The selected company without its TM key ends the app; any other failure offers to retry.
     */
    private void onLoadError(Throwable throwable) {
        AppLogger.getInstance().logException(throwable);
        if (throwable instanceof PriviTecException) {
            showExitDialog();
        } else {
            showNetworkErrorDialog(this);
        }
    }

    private void onDataLoaded() {
        // CHECK asks for the existing PIN and SET starts the intro that creates one. Any other
        // mode opens the app directly.
        PinCodeView.WorkMode mode = getWorkMode();
        if (mode == PinCodeView.WorkMode.CHECK) {
            showPinView();
        } else if (mode == PinCodeView.WorkMode.SET) {
            showIntro(PinInfoView.InfoMode.INTRO);
        } else {
            openMainScreen();
        }
    }

    private void openMainScreen() {
        // Existing orders open the orders list instead of the main screen. finish keeps the back
        // button from returning to this loader.
        if (OrderController.getInstance().hasOrders()) {
            CurrentOrdersActivity.start(this, getActiveListType());
        } else {
            MainActivity.launch(this);
        }
        finish();
    }

    @Override
    public void onPinEntered(String pin) {
        // The entry is hashed with md5Base64 and compared with the stored value. On a mismatch the
        // PIN input is only disabled; nothing here counts attempts.
        if (Util.md5Base64(pin).equals(SessionDataLoader.getInstance().getUserPin())) {
            openMainScreen();
        } else {
            setPinEnabled(false);
        }
    }

    @Override
    public void onPinSet(String pin) {
        SessionDataLoader.getInstance().setPinCode(pin);
        openMainScreen();
    }

    @Override
    public void onRemindRequested() {
        // The reset itself happens in onResetRequested.
        showCodeResetView();
    }

    /**
     * A forgotten PIN ends the session: the user goes on signed out.
     */
    @Override
    public void onResetRequested() {
        SessionDataLoader.getInstance().resetForLogout();
        openMainScreen();
    }

    @Override
    public void onFingerprintRequested() {
        // Fingerprint setup reuses the intro screen in ENROLL mode.
        showIntro(PinInfoView.InfoMode.ENROLL);
    }

    @Override
    public void onPositive() {
        showPinView();
    }

    @Override
    public void onNegative() {
        // Declining during the intro goes back to PIN entry; declining anywhere else skips on to
        // the main screen.
        if (isIntroActive()) {
            showPinView();
        } else {
            openMainScreen();
        }
    }

    @Override
    public void closeScreen() {
        finish();
    }

    @Override
    public void openExternalLink() {
        String phone = TaxiCompanyRepository.getInstance().getTaxiOfficePhone();
        // With no office phone known, nothing happens and the screen stays open.
        if (!TextUtils.isEmpty(phone)) {
            PhoneDialer.dialPhone(this, phone);
            finish();
        }
    }

    @Override
    public void onSettingsChanged() {
        // A settings change goes through the same routing as a missing VTM.
        openNextScreen();
    }

    @Override
    public void reloadData() {
        // Only the loading chain reruns; handleIntent is not called again, so intent extras are
        // not applied twice.
        startLoading();
    }
}
