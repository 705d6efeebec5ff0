package com.talvato.android.quinoa.lib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class BaseWakefulIntentService extends IntentService {

    /**
     * Caps the lock at 2 × 60,000 = 120,000 ms, so a hung doWakefulWork cannot keep the CPU awake
     * indefinitely. Work running longer continues without the lock.
     */
    private final long MAX_WAKELOCK_TIME = TimeConstants.MINUTE.numMs() * 2;
    private final String mLockName;
    private PowerManager.WakeLock mLock;

    protected final Tracer mTracer;

    /**
      * This service is instantiated by the Operating System if the service is being recreated after being destroyed.
      * @param intentServiceName - The name of the service, also used for the wake lock name and tracer source
      */
    public BaseWakefulIntentService(String intentServiceName) {
        super(intentServiceName);
        mLockName = intentServiceName + "Lock";
        mTracer = new Tracer(intentServiceName);
    }

    /**
      * This callback is invoked to handle the incoming intent while holding a wake lock.
      * Any exception that arises whilst processing this intent will be logged.
      * @param intent - The intent that has been sent to the service
      */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            startWakeLock();
            doWakefulWork(intent);

        } catch (Exception ex) {
            mTracer.traceError(ex);
        } finally {
            // The timed lock may already have expired and released itself, and releasing a lock
            // that is not held throws, so check first.
            if (mLock.isHeld()) {
                mLock.release();
            }
        }
    }

    private void startWakeLock() {
        // A fresh lock is created for every intent, replacing the previous one in mLock.
        mLock = getWakeLock();
        mLock.acquire(MAX_WAKELOCK_TIME);
    }

    /**
     * Partial wake lock: the CPU stays on while the screen may be off. This method is overridable
     * so another lock source can be supplied.
     */
    protected PowerManager.WakeLock getWakeLock() {
        PowerManager powerManager = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);

        return powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, mLockName);
    }

    protected abstract void doWakefulWork(Intent intent);
}
