/*
 * Single callback fired once the client has accepted a service change.
 */
package app.contract;

/**
 * The client agreed to change the taxi service.
 */
public interface VtmChangeListener {
    void onChange();
}
