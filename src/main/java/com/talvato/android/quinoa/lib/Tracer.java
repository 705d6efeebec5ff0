package com.talvato.android.quinoa.lib;

import android.content.Context;
import android.util.Log;

import com.google.common.base.Optional;
import com.talvato.android.quinoa.lib.errors.ErrorManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
  * This class outputs useful information to the console for debugging purposes.
  * Debug output is a no-op in production builds; errors are still recorded.
  */
public class Tracer {

    private final String mSourceClass;

    /**
      * Creates a tracer for the specified source class.
      * @param sourceClass - The class of which the line is being called from.
      */
    public Tracer(String sourceClass) {
        mSourceClass = sourceClass;
    }

    /**
      * Logs the message in release builds.
      * @param message - The message that is needed to be traced
      */
    public void traceProductionDebugLog(String message) {
        // The check is inverted compared with trace: this logs only when DEBUG is false, so debug
        // builds stay silent here.
        if (!BuildConfig.DEBUG) {
            Log.i(mSourceClass, message);
        }
    }

    /**
      * Logs the message. This has no effect on release builds.
      * @param message - The message that is needed to be traced
      */
    public void trace(String message) {
        if (BuildConfig.DEBUG) {
            Log.i(mSourceClass, message);
        }
    }

    /**
     * Traces a warning message out. This has no effect on release builds.
     * @param message the message to log out as a warning
     */
    public void traceWarning(String message) {
        if (BuildConfig.DEBUG) {
            Log.w(mSourceClass, message);
        }
    }

    public void traceWarning(String message, Exception ex) {
        if (BuildConfig.DEBUG) {
            Log.w(mSourceClass, message + "\n Exception:" + getExceptionString(ex));
        }
    }

    public void traceError(Exception ex) {
        // Recording happens before the DEBUG check, so errors are recorded in release builds too.
        reportError(ex);
        if (BuildConfig.DEBUG) {
            Log.e(mSourceClass, getExceptionString(ex));
        }
    }

    private String getExceptionString(Exception ex) {
        // Captures the full stack trace as a string for the log line.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        PrintStream stream = new PrintStream(os);
        ex.printStackTrace(stream);
        stream.flush();
        return os.toString();
    }

    private void reportError(Exception exception) {
        Optional<Context> context = CollectorService.sContext;
        // When sContext is null or absent, the error is not recorded; only the debug log remains.
        if(context != null && context.isPresent()) {
            // A new QuinoaContext and ErrorManager are created for each reported error.
            QuinoaContext quinoaContext = new QuinoaContext(context.get());
            ErrorManager errorManager = new ErrorManager(quinoaContext);
            errorManager.recordError(exception);
        }
    }
}
