/*
 * Records heartbeats and reports them as a compressed payload, backed by a HeartBeatStorage taken
 * from a provider. flushHeartBeats stores the current time and user agent on the injected
 * executor, but only when at least one HeartBeatConsumer is registered and the user is unlocked.
 * getHeartBeats turns the stored results into gzipped, Base64-encoded JSON on the same executor.
 * getHeartBeatInfo synchronously checks whether a heartbeat is due and marks it sent. Every
 * storage use holds this controller's monitor, so these paths never overlap.
 */
package app.heartbeat;

import android.content.Context;
import android.util.Base64;
import android.util.Base64OutputStream;

import androidx.core.os.UserManagerCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import com.google.firebase.FirebaseOptions;

import app.annotations.BlockingQualifier;

import com.google.firebase.platforminfo.UserAgentPublisher;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Qualified;
import com.google.firebase.heartbeatinfo.HeartBeatConsumer;

import com.google.firebase.inject.Provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeartBeatController implements HeartBeatPublisher, HeartBeatChecker {

    private final Context context;
    private final Executor executor;
    /**
     * Only its size is read: an empty set makes flushHeartBeats skip recording.
     */
    private final Set heartBeatRegistrars;
    private final Provider storage;
    private final Provider userAgentProvider;

    /**
     * Wraps storage creation in a provider lambda, so each get call on it builds a
     * HeartBeatStorage through createStorage at that moment, on the calling thread.
     */
    private HeartBeatController(Context context, final String appId, Set heartBeatRegistrars, Provider userAgentProvider, Executor executor) {
        this(() -> createStorage(context, appId), heartBeatRegistrars, executor, userAgentProvider, context);
    }


    /**
     * Registers one controller under both HeartBeatPublisher and HeartBeatChecker. The user agent
     * publisher is deferred and read only when a heartbeat is recorded; the executor qualified
     * with BlockingQualifier runs payload building and recording.
     */
    public static Component getComponent() {
        Class contextClass = Context.class;
        Class optionsClass = FirebaseOptions.class;
        Class userAgentClass = UserAgentPublisher.class;
        final Qualified qualified = Qualified.qualified(BlockingQualifier.class, Executor.class);
        Class[] classes = new Class[2];
        classes[0] = HeartBeatPublisher.class;
        classes[1] = HeartBeatChecker.class;
        return Component.builder(HeartBeatController.class, classes)
                .add(Dependency.required(contextClass))
                .add(Dependency.required(optionsClass))
                .add(Dependency.setOf(HeartBeatConsumer.class))
                .add(Dependency.deferred(userAgentClass))
                .add(Dependency.required(qualified))
                .factory(container -> {

                    return create(qualified, container);
                })
                .build();
    }

    /**
     * The FirebaseOptions project id is what reaches HeartBeatStorage as its second constructor
     * argument.
     */
    private static HeartBeatController create(Qualified qualified, ComponentContainer container) {
        Context context = (Context) container.get(Context.class);
        return new HeartBeatController(context, ((FirebaseOptions) container.get(FirebaseOptions.class)).getProjectId(), container.setOf(HeartBeatConsumer.class), container.getProvider(UserAgentPublisher.class), (Executor) container.get(qualified));
    }

    /**
     * Serializes every stored result into one JSON object and compresses it. With one result of
     * agent A and dates [d1, d2], the JSON is
     * {"heartbeats":[{"agent":"A","dates":[d1,d2]}],"version":"2"}; with no results, heartbeats is
     * an empty array and a payload is still produced.
     */
    private String buildPayload() throws IOException, JSONException {
        String payload;
        // Shares the monitor with recordHeartBeat and getHeartBeatInfo, so no heartbeat is added
        // or marked sent while results are read and encoded.
        synchronized (this) {
            HeartBeatStorage heartBeatStorage = (HeartBeatStorage) storage.get();
            List heartBeatResults = heartBeatStorage.getHeartBeatResults();
            heartBeatStorage.load();
            JSONArray heartbeats = new JSONArray();
            for (int i = 0; i < heartBeatResults.size(); i++) {
                HeartBeatResult heartBeatResult = (HeartBeatResult) heartBeatResults.get(i);
                JSONObject entry = new JSONObject();
                entry.put("agent", heartBeatResult.getUserAgent());
                entry.put("dates", new JSONArray(heartBeatResult.getUsedDates()));
                heartbeats.put(entry);
            }
            JSONObject payloadJson = new JSONObject();
            payloadJson.put("heartbeats", heartbeats);
            payloadJson.put("version", "2");
            payload = compress(payloadJson.toString());
        }
        return payload;
    }

    // Gzip, then URL-safe Base64 without padding or line wrapping
    private static String compress(String str) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Resources close in reverse order: the gzip stream closes first and writes its trailer
        // into the Base64 stream, whose close then emits the final characters; reading the buffer
        // earlier would give truncated output.
        try (Base64OutputStream base64OutputStream = new Base64OutputStream(byteArrayOutputStream, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
             GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(base64OutputStream)) {
            gZIPOutputStream.write(str.getBytes("UTF-8"));
        }
        return byteArrayOutputStream.toString("UTF-8");
    }

    private static HeartBeatStorage createStorage(Context context, String projectId) {
        return new HeartBeatStorage(context, projectId);
    }

    private Void recordHeartBeat() {
        synchronized (this) {
            ((HeartBeatStorage) storage.get()).addHeartBeat(System.currentTimeMillis(), ((UserAgentPublisher) userAgentProvider.get()).getUserAgent());
        }
        return null;
    }

    @Override
    public Task getHeartBeats() {
        // While the user is locked, the task completes at once with an empty string and neither
        // storage nor executor is touched.
        if (!UserManagerCompat.isUserUnlocked(context)) {
            return Tasks.forResult("");
        }
        // An IOException or JSONException from buildPayload fails the returned task instead of
        // reaching the caller.
        return Tasks.call(executor, () -> buildPayload());
    }

    @Override
    public synchronized HeartBeatChecker.HeartBeatCode getHeartBeatInfo(String str) {
        long currentTimeMillis = System.currentTimeMillis();
        HeartBeatStorage heartBeatStorage = (HeartBeatStorage) storage.get();
        if (heartBeatStorage.isHeartBeatDue(currentTimeMillis)) {
            // The mark is made inside this synchronized method before returning, so a concurrent
            // caller waits for it rather than reading the same due state.
            heartBeatStorage.markAsSent();
            return HeartBeatChecker.HeartBeatCode.GLOBAL;
        }
        return HeartBeatChecker.HeartBeatCode.NONE;
    }

    public Task flushHeartBeats() {
        // No registered consumers, or a locked user, yields an already completed task with a null
        // result and records nothing.
        if (heartBeatRegistrars.size() <= 0) {
            return Tasks.forResult(null);
        }
        if (!UserManagerCompat.isUserUnlocked(context)) {
            return Tasks.forResult(null);
        }
        return Tasks.call(executor, () -> recordHeartBeat());
    }

    /**
     * Takes a ready storage provider directly, bypassing createStorage; its parameter order
     * differs from the private constructor.
     */
    HeartBeatController(Provider storage, Set heartBeatRegistrars, Executor executor, Provider userAgentProvider, Context context) {
        this.storage = storage;
        this.heartBeatRegistrars = heartBeatRegistrars;
        this.executor = executor;
        this.userAgentProvider = userAgentProvider;
        this.context = context;
    }
}
