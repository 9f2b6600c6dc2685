/*
 * Adapts a custom MapGestureRecognitionEngine to the adapter interface by forwarding each call to
 * it unchanged.
 */
package ru.alneria.sdk.map

import android.view.MotionEvent

internal class CustomGestureRecognitionEngineAdapter(
  private val mapEventProcessor: MapEventProcessor,
  private val gestureRecognitionEngine: MapGestureRecognitionEngine,
) : MapGestureRecognitionEngineAdapter() {
  init {
    // Set in init, so events the engine emits reach the map event processor before any motion
    // event can be forwarded.
    gestureRecognitionEngine.setMapEventSender(object : MapEventSender {
      override fun sendEvent(event: Event) {
        mapEventProcessor.processEvent(event)
      }
    })
  }

  override fun onDevicePpiChanged(devicePpi: DevicePpi) {
    gestureRecognitionEngine.onDevicePpiChanged(devicePpi)
  }

  override fun processMotionEvent(event: MotionEvent): Boolean {
    return gestureRecognitionEngine.processMotionEvent(event)
  }

  override fun resetRecognitionState() {
    gestureRecognitionEngine.resetRecognitionState()
  }

  /**
   * Closing the adapter closes the wrapped engine, tying the engine's lifetime to this adapter.
   */
  override fun close() {
    gestureRecognitionEngine.close()
  }
}
