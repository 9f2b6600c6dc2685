/*
 * Keeps, for each user agent, a set of UTC day strings, plus two single-day markers, in one
 * SharedPreferences file per project. addHeartBeat adds today under the agent unless today is
 * already recorded; getHeartBeatResults turns each set into a HeartBeatResult; load then removes
 * those sets. isHeartBeatDue and markAsSent track the global send separately. Every method
 * synchronizes on the instance, so read-then-write steps do not interleave.
 */
package app.heartbeat;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Heartbeat days kept in the preferences of one project: for each user agent the UTC days it was
 * active (at most one heartbeat a day in all), plus the day the last global heartbeat was sent.
 */
final class HeartBeatStorage {
    private static final String PREFERENCES_NAME = "FirebaseHeartBeat";
    private static final String GLOBAL_KEY = "fire-global";
    private static final String LAST_DAY_KEY = "last-used-date";

    private final SharedPreferences preferences;

    HeartBeatStorage(Context context, String projectId) {
        // The project id is appended to the file name, so each project gets its own preferences
        // file.
        preferences = context.getSharedPreferences(PREFERENCES_NAME + projectId, Context.MODE_PRIVATE);
    }

    /**
     * A new formatter on each call, since SimpleDateFormat is not thread-safe, pinned to UTC so
     * the day boundary is the same in every time zone.
     */
    private static String day(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** A day that already has a heartbeat, under any user agent, gets no second one. */
    synchronized void addHeartBeat(long millis, String userAgent) {
        String today = day(millis);
        if (today.equals(preferences.getString(LAST_DAY_KEY, null))) {
            return;
        }
        // The set returned by getStringSet must not be modified, so it is copied before today is
        // added.
        Set<String> days = new HashSet<>(preferences.getStringSet(userAgent, Collections.emptySet()));
        days.add(today);
        preferences.edit().putStringSet(userAgent, days).putString(LAST_DAY_KEY, today).apply();
    }

    /** The recorded days, one result per user agent. */
    synchronized List getHeartBeatResults() {
        List<HeartBeatResult> results = new ArrayList<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Only Set values hold agents' days; the two String markers are skipped here and in
            // load.
            if (entry.getValue() instanceof Set) {
                results.add(HeartBeatResult.create(entry.getKey(), new ArrayList<>((Set<?>) entry.getValue())));
            }
        }
        return results;
    }

    /** Drops the recorded days once they were read for sending; the sent day and last day stay. */
    synchronized void load() {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getValue() instanceof Set) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }

    /** A global heartbeat is due once a UTC day. */
    synchronized boolean isHeartBeatDue(long millis) {
        return !day(millis).equals(preferences.getString(GLOBAL_KEY, null));
    }

    synchronized void markAsSent() {
        // Uses the current clock, not the millis given to isHeartBeatDue.
        preferences.edit().putString(GLOBAL_KEY, day(System.currentTimeMillis())).apply();
    }
}
