/*
 * ListenerLogger calls this with "$A$:", the event name and the params text on one line.
 */
package analytics2.listener;

/** Receives each analytics event as one line of text. */
public interface EventListener {
    void onEvent(String event);
}
