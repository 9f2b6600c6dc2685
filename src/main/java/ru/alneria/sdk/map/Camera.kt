package ru.alneria.sdk.map

import ru.alneria.sdk.Duration
import ru.alneria.sdk.Future
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.coordinates.Bearing
import ru.alneria.sdk.coordinates.GeoPoint

/**
 * Implements interface to operate map camera in various use cases. Allows you to move the map to a given [ru.alneria.sdk.coordinates.GeoPoint], [zoom][Zoom], [tilt][Tilt], and orientation [ru.alneria.sdk.coordinates.Bearing].
 */
class Camera(handle: Long) : BaseCamera(handle) {
    /**
     * The camera behaviour.
     */
    val behaviour: CameraBehaviourChange
        get() = _behaviour()
    /**
     * The stateful channel of [behaviour].
     */
    val behaviourChannel: StatefulChannel<CameraBehaviourChange>
        get() = _behaviourChannel()
    /**
     * The camera state.
     */
    val state: CameraState
        get() = _state()
    /**
     * The stateful channel for [state].
     */
    val stateChannel: StatefulChannel<CameraState>
        get() = _stateChannel()

    /**
     * Method to add the camera follower.
     *
     * @param controller Added controller.
     */
    external fun addFollowController(controller: FollowController)
    /**
     * Method to free the currently active controller.
     */
    external fun processMovementAndStop()
    /**
     * Removes camera follower.
     */
    external fun removeCustomFollowController()
    /**
     * Method to remove the camera follower.
     *
     * @param controller Removed controller.
     */
    external fun removeFollowController(controller: FollowController)
    /**
     * The function describes the behaviour of a set of values controlled by the camera
     */
    external fun setBehaviour(behaviour: CameraBehaviour)
    /**
     * Adds camera follower.
     */
    external fun setCustomFollowController(controller: CustomFollowController)
    /**
     * Moves with a straight line trajectory to the specified geographic point.
     *
     * The behaviour of a set of values controlled by the camera is ignored.
     * @param point Geographic point.
     * @param zoom Zoom.
     * @param tilt Tilt.
     * @param bearing Angle.
     * @param duration Animation duration.
     * @param type Animation type
     *
     * @return [Future], which after the animation ends
     * will flag how the animation has ended: either reach the end normally
     * or have been cancelled by the gesture or another animation.
     */
    external fun move(point: GeoPoint, zoom: Zoom, tilt: Tilt, bearing: Bearing, duration: Duration = Duration.ofMilliseconds(300), type: CameraAnimationType = CameraAnimationType.DEFAULT): Future<CameraAnimatedMoveResult>
    /**
     * Moves with a nonlinear trajectory to the specified position.
     * A nonlinear trajectory will look the same no matter how camera position changes mid-flight.
     *
     * The behaviour of a set of values controlled by the camera is ignored.
     *
     * If the position has a tilt that was disabled at the current zoom level of the map, then
     * the the camera will ignore the angle and reset it at the start of the animation.
     *
     * @param position Position.
     * @param duration Flight duration.
     * @param type Trajectory type.
     */
    external fun move(position: CameraPosition, duration: Duration = Duration.ofMilliseconds(300), type: CameraAnimationType = CameraAnimationType.DEFAULT): Future<CameraAnimatedMoveResult>
    /**
     * Moves with a nonlinear trajectory to a position calculated by the move controller.
     * A nonlinear trajectory will look the same no matter how camera position changes mid-flight.
     *
     * The move controller will affect the camera until the method controller is destroyed.
     *
     * The position calculated by the move controller will not be affected by custom follow controller;
     * however, user gestures can cancel the movement.
     *
     * The behaviour of a set of values controlled by the camera is ignored.
     *
     * If the position has a tilt that was disabled at the current zoom level of the map, then
     * the the camera will ignore the angle and reset it at the start of the animation.
     *
     * @param controller Move controller.
     */
    external fun move(controller: CameraMoveController): Future<CameraAnimatedMoveResult>

    /**
     * The behaviour property is read-only. Changes go through setBehaviour, which takes a
     * CameraBehaviour, while reads return a CameraBehaviourChange.
     */
    private external fun _behaviour(): CameraBehaviourChange
    private external fun _behaviourChannel(): StatefulChannel<CameraBehaviourChange>
    /**
     * The camera state has no setter here. It can only be read or observed through stateChannel.
     */
    private external fun _state(): CameraState
    private external fun _stateChannel(): StatefulChannel<CameraState>

    /**
     * Empty, but it lets extensions be declared on Camera.Companion.
     */
    companion object {
    }
}
