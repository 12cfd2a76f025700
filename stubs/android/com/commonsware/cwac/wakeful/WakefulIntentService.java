/*
 * Stand-in for WakefulIntentService (com.commonsware.cwac.wakeful), an intent service that keeps
 * the CPU awake while its work runs. Written for this project from its callers.
 */
package com.commonsware.cwac.wakeful;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * {@link #sendWakefulWork} takes a partial wake lock (one static, reference-counted lock shared by
 * all such services) and starts the service; {@link #doWakefulWork} then runs on the service's
 * worker thread and the lock is given back once it returns or throws.
 */
@SuppressWarnings("deprecation")
public abstract class WakefulIntentService extends IntentService {

    private static final String LOCK_NAME = "sg.com.gartetec.mtcs:WakefulIntentService";

    private static PowerManager.WakeLock lockStatic;

    public WakefulIntentService(String name) {
        // The CommonsWare class also calls setIntentRedelivery(true) here, while this stub only
        // passes the name on, so IntentService's default holds and an intent whose process dies
        // mid-work is not delivered again.
        super(name);
    }

    /** Takes the wake lock and starts the service the intent names. */
    public static void sendWakefulWork(Context context, Intent intent) {
        getLock(context).acquire();
        if (context.startService(intent) == null) {
            // Nothing started, so nothing will give the lock back.
            releaseLock(context);
        }
    }

    /** The work of one intent, on the worker thread, while the wake lock is held. */
    protected abstract void doWakefulWork(Intent intent);

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            releaseLock(this);
        }
    }

    private static synchronized PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager powerManager =
                    (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            lockStatic = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
            lockStatic.setReferenceCounted(true);
        }
        return lockStatic;
    }

    private static synchronized void releaseLock(Context context) {
        PowerManager.WakeLock lock = getLock(context);
        // A start that did not come through sendWakefulWork (e.g. a redelivered intent) holds none.
        if (lock.isHeld()) {
            lock.release();
        }
    }
}
