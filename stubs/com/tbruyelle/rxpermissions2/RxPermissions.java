/*
 * Stand-in for RxPermissions (com.github.tbruyelle:rxpermissions, not served here), not the library:
 * a small working replacement that asks through the activity's own permission request.
 */
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public class RxPermissions {
    private static final AtomicInteger nextKey = new AtomicInteger();

    private final FragmentActivity activity;

    public RxPermissions(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * On subscription, asks the user for the permissions not yet granted and emits one Permission
     * per name, in the order given, once the answer is in; then completes. Permissions already
     * granted are answered at once without asking.
     */
    public Observable<Permission> requestEach(final String... permissions) {
        // An empty list asks nothing and completes with no items, so request() gives true; the
        // library rejects an empty list with IllegalArgumentException.
        return Observable.create(emitter -> {
            final List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (!isGranted(permission)) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                emitAll(emitter, permissions, null);
                return;
            }
            // the request goes through the activity on its main thread, whatever thread subscribes
            activity.runOnUiThread(() -> {
                @SuppressWarnings("unchecked")
                final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
                // The request goes straight to the activity's result registry under a fresh key
                // and is unregistered after its one answer; the library asks through a headless
                // fragment instead.
                launcher[0] = activity.getActivityResultRegistry().register("rxpermissions#" + nextKey.incrementAndGet(),
                        new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                            launcher[0].unregister();
                            emitAll(emitter, permissions, result);
                        });
                launcher[0].launch(missing.toArray(new String[0]));
            });
        });
    }

    /**
     * One answer for all: true when every permission is granted.
     */
    public Observable<Boolean> request(final String... permissions) {
        return requestEach(permissions).all(permission -> permission.granted).toObservable();
    }

    private void emitAll(ObservableEmitter<Permission> emitter, String[] permissions, Map<String, Boolean> answers) {
        for (String permission : permissions) {
            boolean granted = isGranted(permission) || (answers != null && Boolean.TRUE.equals(answers.get(permission)));
            emitter.onNext(new Permission(permission, granted, !granted && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)));
        }
        emitter.onComplete();
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
