/*
 * Process-wide holder of three alarm PendingIntents that other code assigns directly to the public
 * fields. Each cancel method asks the system AlarmManager to drop one of them. A cancel does
 * nothing while its field is null, and the field keeps its value after cancelling.
 */
package com.cmcc.aoe.net;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

public class AlarmScheduler {
    private static AlarmScheduler instance;
    public Context context;
    public PendingIntent heartbeatIntent;
    public PendingIntent reconnectIntent;
    public PendingIntent timeoutIntent;

    private AlarmScheduler(Context context) {
        this.context = context;
    }

    /**
     * The Context passed on the first call is kept for the life of the process, and arguments on
     * later calls are ignored.
     */
    public static AlarmScheduler getInstance(Context context) {
        if (instance == null) {
            synchronized (AlarmScheduler.class) {
                if (instance == null) {
                    instance = new AlarmScheduler(context);
                }
            }
        }
        return instance;
    }

    public final void cancelHeartbeat() {
        if (this.heartbeatIntent != null) ((AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE)).cancel(this.heartbeatIntent);
    }

    public final void cancelReconnect() {
        if (this.reconnectIntent != null) ((AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE)).cancel(this.reconnectIntent);
    }

    public final void cancelTimeout() {
        if (this.timeoutIntent != null) ((AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE)).cancel(this.timeoutIntent);
    }
}
