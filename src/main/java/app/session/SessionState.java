/*
 * Process-wide holder of an enabled flag and a city/VTM map, created lazily in getInstance with a
 * double null check. reset clears the static reference, so the next getInstance builds a fresh
 * object with enabled false and no values. References that callers already hold keep the old
 * state.
 */
package app.session;

import java.util.HashMap;
import java.util.Map;

public class SessionState {
    private static SessionState instance;

    public static SessionState getInstance() {
        if (instance == null) {
            synchronized (SessionState.class) {
                if (instance == null) {
                    instance = new SessionState();
                }
            }
        }
        return instance;
    }

    public void reset() {
        instance = null;
    }

    private boolean enabled;
    private Map values;

    public SessionState() {
    }


    /**
     * Before setCityAndVtm, each call returns a new map with both keys set to a single space; it
     * is not stored, so changes to it are lost.
     */
    public Map getValues() {
        Map rv = values;
        if (rv == null) {
            rv = new HashMap<>();
            rv.put("city", " ");
            rv.put("VTM", " ");
        }
        return rv;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Replaces the whole map instead of updating the existing one.
     */
    public void setCityAndVtm(String city, String vtm) {
        values = new HashMap<>();
        values.put("city", city);
        values.put("VTM", vtm);
    }
}
