/*
 * Contract for turning Android MotionEvents into map events through a registered sender; it reacts
 * to device PPI changes, can reset its state and is closeable.
 */
package ru.alneria.sdk.map;

import android.view.MotionEvent;

/** @hide */
public interface MapGestureRecognitionEngine extends AutoCloseable {
    void setMapEventSender(MapEventSender mapEventSender);

    void onDevicePpiChanged(DevicePpi devicePpi);

    boolean processMotionEvent(MotionEvent motionEvent);

    void resetRecognitionState();
}
