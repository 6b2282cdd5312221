package com.cmcc.aoe.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The gateway steps waiting for an answer ("dnsreg", "passkeyreg", "reg", "heart"), one request
 * per step type. They are kept in the "aoe_action" preferences too (type and expiry time), so
 * the time-out alarms that reach a restarted service still find their step.
 */
public final class ActionTracker {

    private static ActionTracker instance;

    private final SharedPreferences prefs;

    private final Map<String, AoeRequest> pending = new HashMap<String, AoeRequest>();

    private ActionTracker(Context context) {
        prefs = context.getSharedPreferences("aoe_action", Context.MODE_PRIVATE);
    }

    /**
     * Sets the tracker up on the service's context; load then reads the stored steps.
     */
    public static synchronized void init(Context context) {
        instance = new ActionTracker(context);
    }

    public static synchronized ActionTracker getInstance(Context context) {
        if (instance == null) {
            instance = new ActionTracker(context);
        }
        return instance;
    }

    /**
     * Reads back the steps a previous run left pending.
     */
    public static synchronized void load() {
        for (Map.Entry<String, ?> e : instance.prefs.getAll().entrySet()) {
            AoeRequest task = new AoeRequest();
            task.type = e.getKey();
            task.expireTime = (String) e.getValue();
            instance.pending.put(task.type, task);
        }
    }

    /**
     * Tracks task as the pending step of its type.
     */
    public synchronized void add(AoeRequest task) {
        pending.put(task.type, task);
        prefs.edit().putString(task.type, task.expireTime).commit();
    }

    /**
     * Returns the pending request of a step type, or null.
     */
    public synchronized AoeRequest get(String type) {
        return pending.get(type);
    }

    /**
     * Drops the pending record of a step type. Called before a step is (re)started and when its
     * answer or time-out ends it.
     */
    public synchronized void mark(String type) {
        pending.remove(type);
        prefs.edit().remove(type).commit();
    }
}
