/*
 * Runtime-permission requests and a single shared snackbar for activities built on the menu
 * activity. onCreate creates the RxPermissions instance, so the request methods work only after it
 * has run. Each request emits one result per permission. A doOnNext handler shows an explanatory
 * snackbar for each denied permission, and the Single variants reduce the stream to its last
 * emission. Every message goes through showSnackbar, which dismisses the previous snackbar, so the
 * snackbar field holds only the newest one.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.Manifest;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.zenrenix.taxophone.R;

import com.tbruyelle.rxpermissions2.RxPermissions;
import com.tbruyelle.rxpermissions2.Permission;

import io.reactivex.Single;
import io.reactivex.Observable;

public class PermissionsActivity extends MenuActivity {
    /**
     * This class never assigns rootLayout. While it is null, showMessage, showMessageById and the
     * permission messages show nothing, because showSnackbar returns early on a null view.
     */
    protected ConstraintLayout rootLayout;

    /**
     * Holds the snackbar currently shown. It is replaced on each showSnackbar call and dismissed
     * by its action button.
     */
    protected Snackbar snackbar;

    private RxPermissions permissions;

    /**
     * requestEach emits one Permission per name, and each one passes through
     * handleLocationPermission. lastOrError then yields the last emitted result, or an error if
     * nothing was emitted.
     */
    protected Single<Permission> requestLocationPermissions() {
        return permissions.requestEach(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .doOnNext(this::handleLocationPermission).lastOrError();
    }

    /**
     * Unlike requestLocationPermissions, this method passes every per-permission result
     * downstream, and its message handling also covers notifications and storage.
     */
    protected Observable<Permission> observeLocationPermissions() {
        Observable<Permission> locationRequest = buildPermissionRequest();
        return locationRequest.doOnNext(this::handlePermissionResult);
    }

    private Observable<Permission> buildPermissionRequest() {
        Observable<Permission> locationRequest;
        // The permission set depends on the API level. From API 33 it is location, notifications
        // and biometrics. From API 28 to 32 it is location, storage and biometrics. Below API 28
        // it is location and storage only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            locationRequest = permissions.requestEach(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.POST_NOTIFICATIONS,
                    Manifest.permission.USE_BIOMETRIC
            );
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationRequest = permissions.requestEach(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.USE_BIOMETRIC
            );
        } else {
            locationRequest = permissions.requestEach(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            );
        }
        return locationRequest;
    }

    private void handleLocationPermission(Permission permission) {
        if (permission.name.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permission.name.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            showLocationPermissionMessage(permission);
        }
    }

    /**
     * From API 33 only location and notification results produce a message, and biometric results
     * are ignored. Below API 33 storage results also produce one.
     */
    private void handlePermissionResult(Permission permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (permission.name.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permission.name.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                showLocationPermissionMessage(permission);
                return;
            } else if (permission.name.equals(Manifest.permission.POST_NOTIFICATIONS)) {
                showNotificationPermissionMessage(permission);
                return;
            } else {
                return;
            }
        }

        if (permission.name.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permission.name.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            showLocationPermissionMessage(permission);
        } else if (permission.name.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || permission.name.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showStoragePermissionMessage(permission);
        }
    }

    protected void showLocationPermissionMessage(final Permission permission) {
        // A granted permission shows nothing. A denied permission where the rationale flag is true
        // can still be asked again, so it gets the "denied" text. A denied permission with the
        // flag false gets the "never ask again" text. Both texts are formatted with the app name.
        if (permission.granted) return;
        String text = getString(
                permission.shouldShowRequestPermissionRationale ? R.string.activity_permissions_location_denied
                        : R.string.activity_permissions_location_never_ask_again,
                getString(R.string.app_name)
        );
        showSnackbar(rootLayout, text, true);
    }

    protected void showNotificationPermissionMessage(final Permission permission) {
        // Follows the same granted and rationale rules as the location message, using the
        // notification texts.
        if (permission.granted) return;
        String text = getString(
                permission.shouldShowRequestPermissionRationale ? R.string.activity_permissions_notification_denied
                        : R.string.activity_permissions_notification_never_ask_again,
                getString(R.string.app_name)
        );
        showSnackbar(rootLayout, text, true);
    }

    protected void showStoragePermissionMessage(final Permission permission) {
        // Follows the same granted and rationale rules as the location message, using the storage
        // texts.
        if (permission.granted) return;
        String text = getString(
                permission.shouldShowRequestPermissionRationale ? R.string.activity_permissions_storage_denied
                        : R.string.activity_permissions_storage_never_ask_again,
                getString(R.string.app_name)
        );
        showSnackbar(rootLayout, text, true);
    }

    /**
     * Dismisses the field rather than a captured instance. This is the snackbar whose button was
     * tapped, because showSnackbar replaces the field each time.
     */
    private void onSnackbarAction(View v) {
        snackbar.dismiss();
    }

    /**
     * request emits one combined boolean instead of a Permission, and lastOrError turns it into a
     * Single.
     */
    public Single<Boolean> requestContactsPermission() {
        return permissions.request(Manifest.permission.READ_CONTACTS)
                .doOnNext((isContactsGranted) -> handleContactsPermissionResult(isContactsGranted)).lastOrError();
    }

    public void showMessageById(int messageId) {
        showSnackbarById(rootLayout, messageId, false);
    }

    protected void showSnackbarById(View view, int messageId, boolean isLongMessage) {
        // A message id of 0 is treated as no message.
        if (messageId == 0 || view == null) return;
        showSnackbar(view, getString(messageId), isLongMessage);
    }

    protected void showSnackbar(View view, String message, boolean isLongMessage) {
        // With an empty message or a null view, nothing is shown and any previous snackbar stays
        // visible.
        if (message == null || message.isEmpty() || view == null) return;
        // Dismissing the previous snackbar first keeps messages from stacking.
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
        snackbar = Snackbar.make(view, message, isLongMessage ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_SHORT);
        // Long messages are held for 4000 ms instead of the library's LENGTH_LONG default.
        if (isLongMessage) snackbar.setDuration(4000);
        snackbar.setAction(R.string.app_error_dialog_btn, (View v) -> {
            onSnackbarAction(v);
        });
        snackbar.setActionTextColor(ContextCompat.getColor(this, R.color.accent));
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(Color.BLACK);
        // The message text view is allowed up to 7 lines in white on the black background.
        TextView textView = snackBarView.findViewById(com.google.android.material.R.id.snackbar_text);
        textView.setMaxLines(7);
        textView.setTextColor(ContextCompat.getColor(this, android.R.color.white));
        snackbar.show();
    }

    public void showMessage(String message) {
        showSnackbar(rootLayout, message, false);
    }

    private void handleContactsPermissionResult(boolean isGranted) {
        if (isGranted) return;
        String text;
        // The rationale check goes through ActivityCompat because the boolean from request carries
        // no rationale flag.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
            text = getString(R.string.activity_permissions_contacts_denied, getString(R.string.app_name));
        } else {
            text = getString(R.string.activity_permissions_contacts_never_ask_again, getString(R.string.app_name));
        }
        showSnackbar(rootLayout, text, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The RxPermissions instance is created only here. A request made before onCreate would
        // hit a null field.
        permissions = new RxPermissions(this);
    }
}
