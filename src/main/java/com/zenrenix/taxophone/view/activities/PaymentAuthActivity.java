/*
 * Hosts a web page and always returns RESULT_OK to the activity that started it. onCreate builds
 * the top bar and an OK footer and adds a WebFragment at once. The fragment reports back through
 * onPageFinished, which hides the spinner, or onPageError, which also shows a snackbar. The back
 * key, the top-bar back button and the footer all go through onBackPressed, which sets the result
 * and finishes. Callers pick one of two request codes to tell the starts apart in their
 * onActivityResult.
 */
package com.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import address.model.ButtonStyle;

import addressmap.MarkerIconFactory;

import analytics.AnalyticsTracker;

import app.analytics2.AnalyticsScreens;

import app.startup.SessionDataLoader;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.view.activities.base.ConnectivityActivity;
import com.zenrenix.taxophone.view.fragments.WebFragment;
import com.zenrenix.taxophone.view.view.FooterButtonView;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

public class PaymentAuthActivity extends ConnectivityActivity implements WebFragment.PageStateListener {

    private void setupFooterButton() {
        FooterButtonView footerButtonView = findViewById(R.id.payment_auth_button);
        footerButtonView.setText(R.string.app_ok);
        footerButtonView.setClickListener(this::onFooterClick);
    }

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
        findViewById(R.id.payment_auth_progress).setVisibility(View.GONE);
    }

    /**
     * The OK button is handled the same as back, so the result is identical however the user
     * leaves.
     */
    private void onFooterClick(View view) {
        onBackPressed();
    }

    private void onTopBarBack(View view) {
        onBackPressed();
    }

    private void trackScreen() {
        AnalyticsTracker.getInstance().logCurrentScreen(this, AnalyticsScreens.PAYMENT_AUTH, getClass(), new Bundle());
    }

    private void showWebFragment() {
        WebFragment webFragment = new WebFragment();
        webFragment.setListener(this);

        replaceFragment(R.id.payment_auth_container, webFragment, false);
    }

    /**
     * The snackbar is anchored to the screen_root view of this layout, looked up here on each
     * call.
     */
    private void showError() {
        hideProgress();
        showSnackbarById(findViewById(R.id.screen_root), R.string.activity_payment_auth_error, false);
    }

    /**
     * Opens the same screen as startForAuthResult; only the request code differs (525 here, 351
     * there). The caller's onActivityResult uses that code to tell which of the two starts a
     * result belongs to.
     */
    public static void startForPaymentResult(Activity activity) {
        Intent starter = new Intent(activity, PaymentAuthActivity.class);

        activity.startActivityForResult(starter, 525);
    }

    public static void startForAuthResult(Activity activity) {
        Intent starter = new Intent(activity, PaymentAuthActivity.class);

        activity.startActivityForResult(starter, 351);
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
     * The result is RESULT_OK with an empty Intent in every case, including after a page error, so
     * callers get no success or failure detail from it.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Example: with the setting WHITE and uiMode masked to UI_MODE_NIGHT_YES (0x20), no branch
     * matches, so the sync result and the default night mode stay as they were. The same
     * configuration under SYSTEM would switch to dark and store true.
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
        // These steps run after any branch, even when none matched: the marker icon cache is
        // dropped, and recreate runs onCreate again, which puts a new WebFragment in the
        // container.
        MarkerIconFactory.clearBitmapCache();
        super.onConfigurationChanged(newConfig);
        recreate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_payment_auth);
        setupTopBar();
        setupFooterButton();

        // No fetch comes before the fragment here; the progress view stays visible until the page
        // reports that it finished or failed.
        showWebFragment();
    }

    @Override
    protected void onResume() {
        trackScreen();
        super.onResume();
    }
}
