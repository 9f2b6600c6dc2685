/*
 * Declares one method returning a Task that yields the heartbeat payload.
 */
package app.heartbeat;

import com.google.android.gms.tasks.Task;

public interface HeartBeatPublisher {

    public abstract Task getHeartBeats();
}
