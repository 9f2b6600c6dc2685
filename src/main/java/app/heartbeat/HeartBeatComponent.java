package app.heartbeat;

import app.components.ComponentBuilder;

public abstract class HeartBeatComponent {

    public static ComponentBuilder getComponent() {
        // Adds a registrar so that flushHeartBeats finds a non-empty set.
        return ComponentBuilder.intoSet(new HeartBeatRegistrar() { }, HeartBeatRegistrar.class);
    }
}
