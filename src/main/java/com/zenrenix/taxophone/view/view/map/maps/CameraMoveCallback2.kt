/*
 * Runs when an animated camera move ends. It marks the controller ready for updates. If
 * isZoomCrossingAccess accepts the new zoom, it also flags the crossing as handled and refreshes
 * the markers.
 */
package com.zenrenix.taxophone.view.view.map.maps

import ru.alneria.sdk.map.CameraAnimatedMoveResult

internal class CameraMoveCallback2(
    private val controller: MapViewController
) : (CameraAnimatedMoveResult) -> Unit {

    override fun invoke(result: CameraAnimatedMoveResult) {
        controller.readyForUpdate = true

        // Expects the controller's map to be set by now; the !! throws otherwise.
        val currentMap = controller.map!!
        if (controller.isZoomCrossingAccess(currentMap.camera.position.zoom.value)) {
            controller.isZoomCrossingHandled = true
            controller.refreshMarkersByState()
        }
    }
}
