/*
 * Supplies camera positions for an animated move, given the elapsed time, along with the
 * animation's total duration.
 */
package ru.alneria.sdk.map;

import ru.alneria.sdk.Duration;

/** @hide */
public interface CameraMoveController {

    Duration animationTime();

    CameraPosition position(Duration deltaTime);
}
