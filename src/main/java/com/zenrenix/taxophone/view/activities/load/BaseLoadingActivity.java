/*
 * Abstract base for the splash and loading screen: it shows the splash layout and can swap an
 * intro, a PIN entry or a PIN reset view into a content container while toggling the logo,
 * progress bar and top bar. onCreate builds the three sub-views, sets the layout, clears a
 * Downloads subfolder when storage permissions allow, and then calls the subclass hooks
 * handleIntent and startLoading in that order. System back presses and top-bar back clicks both go
 * through handleBack. Subclasses share the subscriptions container, which is disposed when the
 * activity is destroyed.
 */
package com.zenrenix.taxophone.view.activities.load;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.activities.SelectCityActivity;
import com.zenrenix.taxophone.view.activities.SelectVtmActivity;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import address.model.ButtonStyle;
import app.startup.SessionDataLoader;
import app.ui.pin.PinCodeView;
import app.ui.pin.PinInfoView;
import app.ui.pin.PinResetView;
import app.util3.FingerprintUtils;
import app.garlavex.GarlaVexManager;
import auth.AuthProvider;
import io.reactivex.disposables.CompositeDisposable;

import java.io.File;

public abstract class BaseLoadingActivity extends BaseActivity
        implements PinCodeView.PinCodeListener, PinInfoView.PinInfoListener, PinResetView.PinResetListener {

    /**
     * Subclasses add their Rx subscriptions here; onDestroy disposes all of them at once and then
     * sets the field to null.
     */
    protected CompositeDisposable subscriptions = new CompositeDisposable();
    protected View splashView;
    protected ProgressBar progressBar;
    protected ImageView logoImage;
    protected FrameLayout contentContainer;
    protected TopBarView topBar;
    private PinInfoView introView;
    private PinCodeView pinView;
    private PinResetView codeResetView;
    protected ProgressBar secondaryProgressBar;

    /**
     * Turns on the title, shows a white back button and sends its clicks to handleBack, the same
     * path the system back key takes.
     */
    private void setupTopBar(String title) {
        topBar.setShouldShowTitle(true);
        topBar.setTitle(title);
        topBar.applyTitleStyle();
        topBar.setBackButtonState(true, false);
        topBar.setBackgroundType(ButtonStyle.WHITE);
        topBar.setBackBackgroundType(ButtonStyle.WHITE);
        topBar.setClickListener(this::onTopBarBackClick);
        topBar.onAttached();
    }

    /**
     * The work mode is read once, when the view is created, so a token or stored PIN that changes
     * later does not update this pinView.
     */
    private void initSubViews() {
        introView = new PinInfoView(this);
        introView.setMode(PinInfoView.InfoMode.INTRO);
        introView.setListener(this);

        pinView = new PinCodeView(this);
        pinView.setListener(this);
        pinView.setWorkMode(getWorkMode());

        codeResetView = new PinResetView(this);
        codeResetView.setListener(this);
    }


    private void onTopBarBackClick(View v) {
        handleBack();
    }

    /**
     * Deletes every entry inside the fixed-name Downloads subfolder and then the folder itself.
     * Any throwable during the loop is swallowed, which stops the remaining deletions, but the
     * final delete is still attempted.
     */
    private void clearDownloadFolder() {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File target = new File(downloads, "Taxophone");

        if (target.exists() && target.isDirectory()) {
            try {
                for (File item : target.listFiles()) {
                    deleteRecursively(item);
                }
            } catch (Throwable ignored) { }
        }
        target.delete();
    }

    /**
     * Children are deleted before their parent because File.delete returns false for a directory
     * that is not empty.
     */
    private void deleteRecursively(File node) {
        if (node.isDirectory()) {
            for (File child: node.listFiles()) {
                deleteRecursively(child);
            }
        }
        node.delete();
    }

    /**
     * The first matching case wins. A PIN view that is not in check mode goes back to the intro.
     * The reset view goes back to the PIN view. A PIN view in check mode, with the intro not
     * enrolling, falls through to the default back handling. In any other state the back press is
     * ignored.
     */
    private void handleBack() {
        if (pinView.isAttachedToWindow() && !pinView.isCheckMode()) {
            pinView.reset();
            pinView.onAttached();
            showIntro(PinInfoView.InfoMode.INTRO);
        } else if (codeResetView.isAttachedToWindow()) {
            showPinView();
        } else if (pinView.isAttachedToWindow() && !introView.isEnrolling()) {
            // The qualified super call skips this class's onBackPressed override, which would
            // otherwise call handleBack again.
            BaseLoadingActivity.super.onBackPressed();
        }
    }

    /**
     * For example, with a token, a code required and a stored PIN of "1234", the mode is CHECK.
     * The same session with a null or empty PIN gives SET. Without a token, or when no code is
     * required, the mode is NONE.
     */
    protected PinCodeView.WorkMode getWorkMode() {
        if (AuthProvider.getInstance().hasToken() && SessionDataLoader.getInstance().isCodeOrBiometricRequired()) {
            String sessionId = SessionDataLoader.getInstance().getUserPin();
            if (sessionId != null && !sessionId.isEmpty()) {
                return PinCodeView.WorkMode.CHECK;
            }
            return PinCodeView.WorkMode.SET;
        } else {
            return PinCodeView.WorkMode.NONE;
        }
    }

    private boolean hasStoragePermissions() {
        // From Android 13 (API 33) these legacy storage permissions are no longer granted to apps,
        // so the check is skipped and cleanup is always attempted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        }

        boolean hasWritePermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean hasReadPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        return hasWritePermission && hasReadPermission;
    }

    protected boolean isPinViewAttached() {
        return pinView.isAttachedToWindow();
    }

    protected boolean isIntroActive() {
        return introView.isEnrolling();
    }

    protected void setPinEnabled(boolean enabled) {
        pinView.showError(enabled);
    }

    /**
     * City selection takes precedence over VTM selection. If neither list is present, no screen is
     * started, but this activity still finishes.
     */
    public void openNextScreen() {
        if (GarlaVexManager.getInstance().hasCities()) {
            SelectCityActivity.startForNewCity(this);
        } else if (GarlaVexManager.getInstance().hasVtms()) {
            SelectVtmActivity.launchWithCityInfo(this);
        }
        finish();
    }

    protected void showPinView() {
        setupTopBar("");
        logoImage.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        topBar.setVisibility(View.VISIBLE);
        contentContainer.setVisibility(View.VISIBLE);
        replaceViewById(contentContainer.getId(), pinView);
        // Fingerprint availability is checked again each time the PIN view is shown.
        pinView.setCanUseFingerPrint(FingerprintUtils.hasFingerprint());
        pinView.onAttached();
    }

    protected void showCodeResetView() {
        setupTopBar(getString(R.string.code_reset_top_bar_title));
        logoImage.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        topBar.setVisibility(View.VISIBLE);
        contentContainer.setVisibility(View.VISIBLE);
        replaceViewById(contentContainer.getId(), codeResetView);
    }

    protected void showLoadingState() {
        topBar.setVisibility(View.GONE);
        contentContainer.setVisibility(View.GONE);
        logoImage.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    protected void showIntro(PinInfoView.InfoMode mode) {
        introView.setMode(mode);
        introView.onAttached();
        logoImage.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        topBar.setVisibility(View.GONE);
        contentContainer.setVisibility(View.VISIBLE);
        replaceViewById(contentContainer.getId(), introView);
        pinView.onAttached();
    }

    public abstract void startLoading();

    public abstract void handleIntent();

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The sub-views are created before handleIntent and startLoading run, because those hooks
        // may call showPinView, showIntro or handleBack.
        super.onCreate(savedInstanceState);
        initSubViews();
        setContentView(R.layout.layout_splash);

        // Cleanup runs only when both legacy storage permissions are granted, or always on API 33
        // and above.
        if (hasStoragePermissions()) {
            clearDownloadFolder();
        }

        handleIntent();
        startLoading();
    }

    @Override
    protected void onDestroy() {
        // The null check guards against a second call, since the field is cleared after it is
        // disposed.
        if (subscriptions != null) {
            subscriptions.dispose();
            subscriptions = null;
        }
        super.onDestroy();
    }
}
