/*
 * Contributes one HeartBeatConsumer with an empty body into the container's set of heartbeat
 * consumers.
 */
package app.heartbeat;

import com.google.firebase.components.Component;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;

public abstract class HeartBeatComponent {

    public static Component getComponent() {
        return Component.intoSet(new HeartBeatConsumer() { }, HeartBeatConsumer.class);
    }
}
