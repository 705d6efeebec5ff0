package com.talvato.android.quinoa.lib;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.talvato.android.quinoa.lib";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 203;
    public static final String VERSION_NAME = "2.0.3";

    // Honeybadger key to use for release builds
    public static final String HONEYBADGER_KEY = "YOUR_HONEYBADGER_KEY";

    public static final int GCM_TASK_FIRST_FIRE_MIN_SECS = 30;

    // 12 hours in which the app will check for any new
    // configurations that may have been applied on the server
    public static final long DEFAULT_CONFIG_UPDATE_INTERVAL_SECS = 43200;

    // All errors will be uploaded initially 6 hours from now & it then checks daily for any new errors to upload
    public static final long DEFAULT_ERROR_UPLOAD_FIRST_FIRE_SECS = 21600;
    public static final long DEFAULT_ERROR_UPLOAD_INTERVAL_SECS = 86400;

    public static final long EVENT_UPLOAD_FIRST_FIRE_SECS = 3600;
    public static final long EVENT_UPLOAD_INTERVAL_SECS = 28800;

    //48 days in which the app will check for any new notifications that have been applied on the server
    public static final long NOTIFICATION_CHECKER_INTERVAL_SECS = 4147200;
    public static final long DEFAULT_NOTIFICATION_EVENTS_CHECKER_INTERVAL_SECS = 86400;
}
