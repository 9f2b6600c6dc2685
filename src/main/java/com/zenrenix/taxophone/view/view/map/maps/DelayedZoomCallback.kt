/*
 * Handles the end of an animated zoom. In one case it schedules a slightly lower zoom; in every
 * other case it marks the controller ready for updates.
 */
package com.zenrenix.taxophone.view.view.map.maps

import android.os.Handler
import android.os.Looper
import com.zenrenix.taxophone.view.view.models.MapGeoPosition
import ru.alneria.sdk.map.CameraAnimatedMoveResult

internal class DelayedZoomCallback(
    private val zoom: Float,
    private val controller: MapViewController,
    private val position: MapGeoPosition
) : (CameraAnimatedMoveResult) -> Unit {

    override fun invoke(result: CameraAnimatedMoveResult) {
        // Example: zoom 13.0, a single ripple address and not in crew mode. The callback waits
        // 1000 ms, then animates to 12.95, and readyForUpdate is left unchanged on this path.
        if (zoom > 12.8f && controller.isRippleWithSingleAddress && controller.isMapNotInCrewMode) {
            // Retries after a delay with a slightly lower zoom
            Handler(Looper.getMainLooper()).postDelayed({
                controller.animateCameraToZoom(position, zoom - 0.05f)
            }, 1000L)
        } else {
            controller.readyForUpdate = true
        }
    }
}
