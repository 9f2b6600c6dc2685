/*
 * Shows an agreement web page once a session string has been fetched. onCreate lays out the screen
 * and subscribes to a PaymentManager Single on an I/O thread. The emitted value is stored with
 * setSessionId, and only then is a WebFragment added; the fragment reports back through
 * onPageFinished or onPageError. A failed fetch and a page error both end in showError, which
 * hides the spinner and shows a message. The one subscription, kept in a field, is disposed in
 * onDestroy.
 */
package com.zenrenix.taxophone.view.activities;

import io.reactivex.Single;
import appstate.PaymentManager;

import address.model.ButtonStyle;

import addressmap.MarkerIconFactory;

import analytics.AnalyticsTracker;

import app.analytics2.AnalyticsScreens;

import app.log.AppLogger;

import app.startup.SessionDataLoader;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.view.activities.base.ConnectivityActivity;
import com.zenrenix.taxophone.view.fragments.WebFragment;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import app.rx.schedulers.IoScheduler;

import io.reactivex.disposables.Disposable;

public class AgreementActivity extends ConnectivityActivity implements WebFragment.PageStateListener {

    /**
     * Set in loadAgreement, which onCreate always calls, so it is non-null by the time onDestroy
     * disposes it.
     */
    private Disposable disposable;

    private void setupTopBar() {
        TopBarView topBarView = findViewById(R.id.top_bar_view);
        topBarView.setClickListener(this::onTopBarBack);
        topBarView.setBackButtonState(true, false);
        topBarView.setShouldShowTitle(false);
        topBarView.applyTitleStyle();
        topBarView.setBackgroundType(ButtonStyle.WHITE);
        topBarView.setBackBackgroundType(ButtonStyle.WHITE);
        topBarView.onAttached();
    }

    private void hideProgress() {
        findViewById(R.id.agreement_progress).setVisibility(View.GONE);
    }

    /**
     * The fetch runs on the I/O scheduler and both callbacks arrive on the main thread, so they
     * can change views and fragments directly.
     */
    private void loadAgreement() {
        Single<String> sessionRequest = PaymentManager.getInstance().createCardAdapter();
        disposable = sessionRequest.subscribeOn(IoScheduler.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                this::onAgreementLoaded,
                this::onAgreementFailed
        );
    }

    private void onTopBarBack(View view) {
        onBackPressed();
    }

    /**
     * The id is saved before the fragment is added; the spinner stays visible until onPageFinished
     * reports that the page has loaded.
     */
    private void onAgreementLoaded(String sessionId) {
        PaymentManager.getInstance().setSessionId(sessionId);
        showWebFragment();
    }

    /**
     * The error is logged and shown. Nothing here retries, so the screen stays in the error state
     * until the user leaves it.
     */
    private void onAgreementFailed(Throwable e) {
        AppLogger.getInstance().logException(e);
        showError();
    }

    private void trackScreen() {
        AnalyticsTracker.getInstance().logCurrentScreen(this, AnalyticsScreens.AGREEMENT, getClass(), new Bundle());
    }

    private void showWebFragment() {
        WebFragment webFragment = new WebFragment();
        webFragment.setListener(this);

        replaceFragment(R.id.agreement_container, webFragment, false);
    }

    private void showError() {
        hideProgress();
        showMessageById(R.string.activity_agreement_error);
    }

    /**
     * A plain start with no extras; everything the screen needs is fetched in onCreate.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, AgreementActivity.class);
        context.startActivity(starter);
    }

    @Override
    public void onPageFinished() {
        hideProgress();
    }

    @Override
    public void onPageError() {
        showError();
    }

    /**
     * With the stored dark-mode setting SYSTEM, the new night flag is copied into
     * SessionDataLoader and AppCompat. For example, uiMode 0x21 masked with 0x30 gives 0x20, which
     * is UI_MODE_NIGHT_YES, so dark mode is applied and true is stored. DARK and WHITE only
     * reapply their own mode when the system flag already matches it. Any other pairing, or
     * UI_MODE_NIGHT_UNDEFINED under SYSTEM, leaves the theme as it was.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        //Проверка на автосмену.
        if (SessionDataLoader.getInstance().getDarkMode() == DarkMode.SYSTEM) {
            int currentNightMode = newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (currentNightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    // Night mode is not active, we're using the light theme
                    SessionDataLoader.getInstance().setSyncResult(false);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                    break;
                case Configuration.UI_MODE_NIGHT_YES:
                    // Night mode is active, we're using dark theme
                    SessionDataLoader.getInstance().setSyncResult(true);
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                    break;
            }
        } else if (SessionDataLoader.getInstance().getDarkMode() == DarkMode.DARK) {
            if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                SessionDataLoader.getInstance().setSyncResult(true);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } else if (SessionDataLoader.getInstance().getDarkMode() == DarkMode.WHITE) {
            if ((newConfig.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_NO) {
                SessionDataLoader.getInstance().setSyncResult(false);
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }
        // These steps run on every call, whether or not the theme changed: the marker bitmap cache
        // is dropped and the activity is rebuilt under the current night mode.
        MarkerIconFactory.clearBitmapCache();
        super.onConfigurationChanged(newConfig);
        recreate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_agreement);
        // rootLayout is an inherited field. It has to be assigned after setContentView, because
        // findViewById finds nothing before the layout is inflated.
        rootLayout = findViewById(R.id.screen_root);
        setupTopBar();
        loadAgreement();
    }

    @Override
    protected void onDestroy() {
        // Disposing stops a pending fetch from delivering its callbacks, which would otherwise add
        // a fragment to or show a message on a destroyed activity.
        disposable.dispose();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        trackScreen();
    }
}
