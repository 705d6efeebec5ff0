package com.talvato.android.quinoa.lib;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class BaseIntentService extends IntentService {

    protected final Tracer mTracer;

    /**
      * This service is instantiated by the Operating System if the service is being recreated after being destroyed.
      * @param intentServiceName - The name of the service, also used as the tracer source
      */
    public BaseIntentService(String intentServiceName) {
        super(intentServiceName);
        mTracer = new Tracer(intentServiceName);
    }

    /**
     * This callback is invoked to handle the incoming intent, any exception that is thrown will be logged.
     * @param intent The intent that needs to be handled.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Catching here keeps one failing intent from escaping the worker thread, so the next
        // queued intent still runs. Only Exception is caught; an Error still propagates.
        try {
            handleIntent(intent);
        } catch (Exception ex) {
            mTracer.traceError(ex);
        }
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time.
     */
    protected abstract void handleIntent(Intent intent);

    /**
     * Returns the application context.
     * @return Context
     */
    protected Context getContext() {
        return getApplicationContext();
    }
}
