/*
 * Wraps another LocationCallback and forwards results to it until clearDelegate detaches it, after
 * which results are dropped while the wrapper can stay registered.
 */
package location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

public class ForwardingLocationCallback extends LocationCallback {
    private LocationCallback next;

    public ForwardingLocationCallback(LocationCallback callback) {
        next = callback;
    }

    public void clearDelegate() {
        next = null;
    }

    public boolean isDelegateCleared() {
        return next == null;
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        super.onLocationResult(locationResult);

        // Reading the field once into a local means a clearDelegate racing with this call cannot
        // null it between the check and the call.
        LocationCallback callback = next;
        if (callback != null) {
            callback.onLocationResult(locationResult);
        }
    }
}
