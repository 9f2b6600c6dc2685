/*
 * Single-method sink through which map events are passed onward.
 */
package ru.alneria.sdk.map;

/** @hide */
public interface MapEventSender {
    void sendEvent(Event event);
}
