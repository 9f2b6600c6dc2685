/*
 * Holds the editable draft of a road event as stateful channels and derives from them whether
 * lanes may be chosen and whether sending is allowed. The init block follows the camera's size,
 * padding and position point, so each change recomputes where the event marker sits on screen.
 * onSendClicked reads the camera position and the current type, lanes and text, sends them through
 * the RoadEventManager and pushes the outcome to resultChannel. close cancels pending sends and
 * releases the camera and every subscription, so the model is not meant to be used after it.
 */
package ru.alneria.sdk.road_events

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ru.alneria.sdk.Channel
import ru.alneria.sdk.MutableChannel
import ru.alneria.sdk.MutableChannelImpl
import ru.alneria.sdk.MutableStatefulChannel
import ru.alneria.sdk.MutableStatefulChannelKt.MutableStatefulChannel
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.await
import ru.alneria.sdk.map
import ru.alneria.sdk.mapChannels
import ru.alneria.sdk.map.CameraPositionPoint
import ru.alneria.sdk.map.Map
import ru.alneria.sdk.map.Padding
import ru.alneria.sdk.map.ScreenPoint
import ru.alneria.sdk.platform.DirectUiThreadExecutor
import java.util.EnumSet

/**
 * Модель состояния карточки добавления события на дороге [RoadEvent].
 *
 * Модель позволяет задать тип события, полосы дороги и описание.
 * Координата события берётся из позиции камеры в момент отправки события.
 *
 * Результат отправки события возвращается в [resultChannel].
 */
public class AddRoadEventCardModel(private val roadEventManager: RoadEventManager, private val map: Map) : AutoCloseable {
  private val _eventTypeChannel = MutableStatefulChannel(RoadEventType.ACCIDENT)
  public val eventTypeChannel: StatefulChannel<RoadEventType> = _eventTypeChannel

  /**
   * Starts empty; onLaneClicked replaces this set with a changed copy instead of editing it in
   * place.
   */
  private val _lanesChannel = MutableStatefulChannel(EnumSet.noneOf(Lane::class.java))
  public val lanesChannel: StatefulChannel<EnumSet<Lane>> = _lanesChannel

  /**
   * Можно ли выбирать полосы дороги.
   *
   * Доступно для типов [RoadEventType.ACCIDENT], [RoadEventType.ROAD_WORKS]
   * и [RoadEventType.OTHER].
   */
  public val canSelectLanesChannel: StatefulChannel<Boolean> = eventTypeChannel.map {
    it == RoadEventType.ACCIDENT || it == RoadEventType.ROAD_WORKS || it == RoadEventType.OTHER
  }

  private val _descriptionChannel = MutableStatefulChannel("")
  public val descriptionChannel: StatefulChannel<String> = _descriptionChannel

  private val _markerPositionChannel: MutableStatefulChannel<ScreenPoint> = MutableStatefulChannel(ScreenPoint(0.0f, 0.0f))
  /**
   * Экранная позиция маркера события: точка позиции камеры с учётом отступов.
   */
  public val markerPositionChannel: StatefulChannel<ScreenPoint> = _markerPositionChannel

  /**
   * Можно ли отправить событие.
   *
   * Для типов [RoadEventType.COMMENT], [RoadEventType.OTHER] и [RoadEventType.ROAD_RESTRICTION]
   * нужно задать непустое текстовое описание, для остальных типов отправка доступна всегда.
   */
  public val canSendChannel: StatefulChannel<Boolean> = mapChannels(eventTypeChannel, descriptionChannel) { type, description ->
    type != RoadEventType.COMMENT && type != RoadEventType.OTHER && type != RoadEventType.ROAD_RESTRICTION ||
      description.isNotEmpty()
  }

  private val _resultChannel = MutableChannelImpl<AddEventResult>()
  public val resultChannel: Channel<AddEventResult> = _resultChannel

  private val coroutineScope = MainScope()
  private val closeables = mutableListOf<AutoCloseable>()

  init {
    // This camera stays open for the model's whole lifetime and is closed in close along with the
    // three subscriptions.
    val mapCamera = map.camera
    closeables.add(mapCamera)
    // Each listener takes the changed value from its channel and reads the other two from the
    // camera at that moment.
    closeables.add(mapCamera.sizeChannel.connect(DirectUiThreadExecutor) {
      updateMarkerPosition(it, mapCamera.positionPoint, mapCamera.padding)
    })
    closeables.add(mapCamera.paddingChannel.connect(DirectUiThreadExecutor) {
      updateMarkerPosition(mapCamera.size, mapCamera.positionPoint, it)
    })
    closeables.add(mapCamera.positionPointChannel.connect(DirectUiThreadExecutor) {
      updateMarkerPosition(mapCamera.size, it, mapCamera.padding)
    })
  }


  /**
   * Turns the camera position point, given as fractions, into a point inside the screen area left
   * after padding. Example: width 1000, left and right padding 100 and point.x 0.5 give right =
   * 900 and x = 100 + 0.5 * (900 - 100) = 500.
   */
  private fun updateMarkerPosition(size: ScreenSize, point: CameraPositionPoint, padding: Padding) {
    val left = padding.left
    val right = size.width - padding.right
    val top = padding.top
    val bottom = size.height - padding.bottom

    val x = left.toFloat().lerp(right.toFloat(), point.x)
    val y = top.toFloat().lerp(bottom.toFloat(), point.y)

    _markerPositionChannel.value = ScreenPoint(x, y)
  }

  private fun Float.lerp(stop: Float, fraction: Float): Float = this + fraction * (stop - this)

  override fun close() {
    // Cancels coroutines started by onSendClicked before the camera and subscriptions are
    // released; clearing the list means a second close releases nothing again.
    coroutineScope.cancel()
    closeables.forEach { it.close() }
    closeables.clear()
  }

  public fun onDescriptionEntered(description: String) {
    _descriptionChannel.value = description
  }

  public fun onEventTypeClicked(type: RoadEventType) {
    _eventTypeChannel.value = type
  }

  public fun onLaneClicked(lane: Lane) {
    // Toggles the clicked lane on a copy, so a set that lanesChannel has already published is not
    // changed in place.
    val lanes = _lanesChannel.value.clone()
    if (lane in lanes) {
      lanes.remove(lane)
    } else {
      lanes.add(lane)
    }
    _lanesChannel.value = lanes
  }

  public fun onSendClicked() {
    coroutineScope.launch {
      // Opens a separate camera handle only to read the position and closes it at once, so the
      // event point is where the camera is when the send runs.
      val position = map.camera.use { it.position }
      val future = roadEventManager.sendEvent(
        eventType = _eventTypeChannel.value,
        point = position.point,
        lanes = _lanesChannel.value,
        text = _descriptionChannel.value,
      )
      // Suspends on the main scope until the manager's future completes, then forwards the result
      // to resultChannel, whether it holds an event or an error.
      val result = future.await()
      _resultChannel.send(result)
    }
  }
}
