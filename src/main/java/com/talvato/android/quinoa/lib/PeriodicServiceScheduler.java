/*
 * Schedules and cancels the library's recurring background jobs in two ways: GcmNetworkManager
 * tasks for config download, event upload, personalized-place identification and error upload, and
 * inexact repeating RTC alarms for the two notification receivers. enableAll sets up every job,
 * updateErrorAlarm reschedules only error uploading when the server's interval differs from the
 * stored one, and cancelAll tears jobs down by class. Each GCM job gets an optional one-off task
 * for its first run plus a periodic task for repeats. GCM timings are in seconds and alarm timings
 * in milliseconds, which is why the notification intervals are multiplied by SECOND.numMs().
 */
package com.talvato.android.quinoa.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.common.base.Optional;
import com.talvato.android.quinoa.lib.components.SensorConfigSettings;
import com.talvato.android.quinoa.lib.configuration.ConfigDownloadService;
import com.talvato.android.quinoa.lib.configuration.ConfigFileReader;
import com.talvato.android.quinoa.lib.configuration.ConfigSettingsStatusResult;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigSection;
import com.talvato.android.quinoa.lib.configuration.GeneralConfigType;
import com.talvato.android.quinoa.lib.errors.upload.ErrorUploadingService;
import com.talvato.android.quinoa.lib.events.uploader.EventUploadingService;
import com.talvato.android.quinoa.lib.helpers.GcmNetworkManagerHelper;
import com.talvato.android.quinoa.lib.notifications.NotificationCheckerReceiver;
import com.talvato.android.quinoa.lib.notifications.NotificationEventsCheckerReceiver;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotificationManager;
import com.talvato.android.quinoa.lib.placedetermination.personalizedplace.PersonalizedPlacesIdentifierService;

public class PeriodicServiceScheduler {
    private final static Tracer TRACER = new Tracer(PeriodicServiceScheduler.class.getSimpleName());
    private final QuinoaContext mQuinoaContext;
    private final AlarmManager mAlarmManager;
    private final GcmNetworkManager mGcmNetworkManager;

    //12 hours in which the app will check for any new
    //configurations that may have been applied on the server
    public static final long DEFAULT_CONFIG_UPDATE_INTERVAL = BuildConfig.DEFAULT_CONFIG_UPDATE_INTERVAL_SECS;

    //All errors will be uploaded initially 6 hours from now & it then checks daily for any new errors to upload
    public static final long DEFAULT_ERROR_UPLOAD_FIRST_FIRE = BuildConfig.DEFAULT_ERROR_UPLOAD_FIRST_FIRE_SECS;
    /**
     * Used both as the periodic interval in enableAll and as the assumed previous interval in
     * updateErrorAlarm when no stored config gives one.
     */
    public static final long DEFAULT_ERROR_UPLOAD_INTERVAL = BuildConfig.DEFAULT_ERROR_UPLOAD_INTERVAL_SECS;

    public static final long EVENT_UPLOAD_FIRST_FIRE = BuildConfig.EVENT_UPLOAD_FIRST_FIRE_SECS;
    public static final long EVENT_UPLOAD_INTERVAL = BuildConfig.EVENT_UPLOAD_INTERVAL_SECS;


    /**
     * Seconds, for GCM scheduling: DAY.numSeconds() is 86400 and HOUR.numSeconds() is 3600.
     */
    public static final long PERSONALIZED_PLACES_IDENTIFY_INTERVAL = TimeConstants.DAY.numSeconds();
    public static final long PERSONALIZED_PLACES_IDENTIFY_FIRST_FIRE = TimeConstants.HOUR.numSeconds();

    //48 days in which the app will check for any new notifications that have been applied on the server
    final static long NOTIFICATION_CHECKER_INTERVAL = TimeConstants.SECOND.numMs() * BuildConfig.NOTIFICATION_CHECKER_INTERVAL_SECS;
    /**
     * Milliseconds, for AlarmManager: 86400 seconds times 1000 gives 86,400,000 ms.
     */
    final static long DEFAULT_NOTIFICATION_EVENTS_CHECKER_INTERVAL = TimeConstants.SECOND.numMs() * BuildConfig.DEFAULT_NOTIFICATION_EVENTS_CHECKER_INTERVAL_SECS;

    public PeriodicServiceScheduler(QuinoaContext quinoaContext, AlarmManager alarmManager, GcmNetworkManager gcmNetworkManager) {
        mQuinoaContext = quinoaContext;
        mAlarmManager = alarmManager;
        mGcmNetworkManager = gcmNetworkManager;
    }

    /**
     * Every job is scheduled on each call. GCM tasks and the events-checker alarm are replaced,
     * while the notification checker is left alone if its alarm already exists.
     */
    public void enableAll(QuinoaNotificationManager quinoaNotificationManager) {
        enableConfigDownloading();
        enableEventUploading();
        enablePersonalizedPlacesIdentifier();
        enableNotificationEventsChecker();
        enableNotificationChecker(quinoaNotificationManager);

        // Error uploading gets a separate one-off first run 21600 s out, before its 86400 s
        // periodic task.
        enableErrorUploading(DEFAULT_ERROR_UPLOAD_FIRST_FIRE, DEFAULT_ERROR_UPLOAD_INTERVAL);
    }

    public void cancelAll() {
        // Each class is cancelled according to its type, so adding a job here only needs its class
        // in the right branch.
        Class[] intentsToCancel = {
                NotificationCheckerReceiver.class,
                NotificationEventsCheckerReceiver.class,
                PersonalizedPlacesIdentifierService.class,
                ErrorUploadingService.class,
                EventUploadingService.class,
                ConfigDownloadService.class
        };
        PendingIntent intentToCancel;
        for (Class clazz : intentsToCancel) {
            // GCM tasks are cancelled by their service class, which covers both the one-off and
            // the periodic task.
            if (GcmTaskService.class.isAssignableFrom(clazz)) {
                mGcmNetworkManager.cancelAllTasks(clazz);
            } else if (BroadcastReceiver.class.isAssignableFrom(clazz)) {
                // AlarmManager.cancel matches on an equal PendingIntent, so this rebuilds the same
                // component, request code 0, broadcast intent that enableNotificationEventsChecker
                // and enableNotificationChecker registered.
                intentToCancel = mQuinoaContext.createBroadcastPendingIntent(clazz);
                mAlarmManager.cancel(intentToCancel);
            } else {
                intentToCancel = mQuinoaContext.createPendingIntent(clazz);
                mAlarmManager.cancel(intentToCancel);
            }
        }
    }

    public void updateErrorAlarm(ConfigFileReader configFileReader, SensorConfigSettings sensorConfigSettings) {
        long previousErrorInterval = DEFAULT_ERROR_UPLOAD_INTERVAL;
        // The stored config file supplies the previous interval, so this must run before the new
        // settings overwrite that file; otherwise both values match and nothing is rescheduled.
        Optional<ConfigSettingsStatusResult> existingConfigSettingsOptional = configFileReader.loadFromJson(ConfigDownloadService.getConfigFilePath(mQuinoaContext));
        // Check our stored config file to obtain the previous error uploading interval
        if (existingConfigSettingsOptional.isPresent() && existingConfigSettingsOptional.get().getSensorConfigSettings().isPresent()) {
            // Missing sections or keys at any level leave previousErrorInterval at the 86400
            // default.
            GeneralConfigSection generalConfigSection = existingConfigSettingsOptional.get().getSensorConfigSettings().get().getGeneralSections().get(GeneralConfigType.ERROR_UPLOADING.toString());
            if (generalConfigSection != null) {
                Optional<String> intervalFromFileOption = generalConfigSection.getStringValue("interval");
                if (intervalFromFileOption.isPresent()) {
                    // Intervals are stored as strings and may hold decimals, so "3600.9" parses to
                    // 3600.9 and truncates to 3600; a non-numeric string throws
                    // NumberFormatException out of this method.
                    previousErrorInterval = Double.valueOf(intervalFromFileOption.get()).longValue();
                }
            }
        }
        // Check the config from the server to obtain the new error uploading interval
        GeneralConfigSection generalConfigSection = sensorConfigSettings.getGeneralSections().get(GeneralConfigType.ERROR_UPLOADING.toString());
        if (generalConfigSection != null) {
            Optional<String> newIntervalOption = generalConfigSection.getStringValue("interval");
            if (newIntervalOption.isPresent()) {
                // Attempt to set a new schedule for the alarm
                long newInterval = Double.valueOf(newIntervalOption.get()).longValue();
                // With no stored config and a server value of 86400, the two match the default and
                // the existing schedule is kept.
                if (newInterval != previousErrorInterval) {
                    TRACER.trace("Updating error checking interval from " + previousErrorInterval + " to " + newInterval);
                    // First fire equal to interval makes enableErrorUploading skip the one-off, so
                    // only the periodic task is replaced (updateCurrent true).
                    enableErrorUploading(newInterval, newInterval);
                }
            }
        }
    }

    private void enableConfigDownloading() {
        TRACER.trace("Enabling Config Downloading start now at interval " + DEFAULT_CONFIG_UPDATE_INTERVAL);
        // The first run is requested within about 30 s, after which the task repeats every 43200
        // s.
        scheduleGcmTaskService(ConfigDownloadService.class, ConfigDownloadService.TAG, BuildConfig.GCM_TASK_FIRST_FIRE_MIN_SECS, DEFAULT_CONFIG_UPDATE_INTERVAL, false);
    }

    private void enableEventUploading() {
        TRACER.trace("Enabling Event Uploading start in an hour from now at interval " + EVENT_UPLOAD_INTERVAL);
        scheduleGcmTaskService(EventUploadingService.class, EventUploadingService.TAG, EVENT_UPLOAD_FIRST_FIRE, EVENT_UPLOAD_INTERVAL, false);
    }

    private void enableNotificationEventsChecker() {
        TRACER.trace("Enabling notification checking start in an hour from now at interval " + DEFAULT_NOTIFICATION_EVENTS_CHECKER_INTERVAL);
        // Unlike the notification checker, no existence check is made, so each call re-sets this
        // alarm to fire an hour from now.
        PendingIntent pendingIntent = mQuinoaContext.createBroadcastPendingIntent(NotificationEventsCheckerReceiver.class);

        setAlarm(pendingIntent, TimeConstants.HOUR.numMs(), DEFAULT_NOTIFICATION_EVENTS_CHECKER_INTERVAL);
    }

    private void enablePersonalizedPlacesIdentifier() {
        TRACER.trace("Enabling personal place identifying start in an hour from now at interval " + PERSONALIZED_PLACES_IDENTIFY_INTERVAL);
        scheduleGcmTaskService(PersonalizedPlacesIdentifierService.class, PersonalizedPlacesIdentifierService.TAG, PERSONALIZED_PLACES_IDENTIFY_FIRST_FIRE, PERSONALIZED_PLACES_IDENTIFY_INTERVAL, false);
    }

    /**
     * Enables error uploading with custom first fire & interval
     *
     * @param firstFire first fire in SECONDS
     * @param interval  interval in SECONDS
     */
    private void enableErrorUploading(long firstFire, long interval) {
        TRACER.trace("Enabling error uploading start in " + firstFire + "secs at interval " + interval);
        firstFire = firstFire == interval ? -1L : firstFire; // if it's the same as interval no one-off task is scheduled, only the periodic one
        // Only error uploading passes updateCurrent true, so a changed interval replaces any
        // already scheduled task with the same tag.
        scheduleGcmTaskService(ErrorUploadingService.class, ErrorUploadingService.TAG, firstFire, interval, true);
    }

    /**
     * Try enabling & set the initial fire time for notification checker
     */
    private void enableNotificationChecker(QuinoaNotificationManager notificationManager) {
        // Check if notification checker is already set or not
        TRACER.trace("Checking for notification checker alarm");

        Intent intent = mQuinoaContext.createIntent(NotificationCheckerReceiver.class);
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent when none matches, which
        // is how an already registered alarm is detected and its schedule preserved.
        PendingIntent pendingIntent = mQuinoaContext.createBroadcastPendingIntent(intent, PendingIntent.FLAG_NO_CREATE);

        // If null, then not set
        if (pendingIntent == null) {
            // Set it up
            TRACER.trace("Setup notification checker alarm");
            // The first fire is anchored to the last recorded check rather than to now, so
            // restarting scheduling does not push the check further out.
            long nextCheckTime = notificationManager.getLastCheckTime();

            // A zero value means no check was ever saved; storing now keeps later calls anchored
            // to the same start.
            if (nextCheckTime == 0) { // never checked before, set current time
                nextCheckTime = System.currentTimeMillis();
                notificationManager.saveLastCheckTime(nextCheckTime);
            }
            // Add interval for first fire
            nextCheckTime += NOTIFICATION_CHECKER_INTERVAL;

            pendingIntent = mQuinoaContext.createBroadcastPendingIntent(intent);
            // If the last check was 10 days ago, the first fire is 38 days from now; a start time
            // already past makes the alarm fire as soon as it is set. RTC alarms do not wake a
            // sleeping device.
            mAlarmManager.setInexactRepeating(AlarmManager.RTC, nextCheckTime, NOTIFICATION_CHECKER_INTERVAL, pendingIntent);
        }
    }

    private void setAlarm(PendingIntent pendingIntent, long firstFire, long interval) {
        // firstFire is a millisecond offset from the current wall-clock time, not an absolute
        // time.
        mAlarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + firstFire, interval, pendingIntent);
    }

    private void scheduleGcmTaskService(Class gcmTaskService, String tag, long requestedFutureFireTimeSecs, long interval , boolean updateCurrent) {
        // A negative first fire, as set by enableErrorUploading, means periodic only; zero still
        // schedules a one-off.
        if(requestedFutureFireTimeSecs >= 0L) {
            scheduleOneoffTask(gcmTaskService, tag, requestedFutureFireTimeSecs, updateCurrent);
        }
        schedulePeriodicTask(gcmTaskService, tag, interval, updateCurrent);
    }

    private void scheduleOneoffTask(Class gcmTaskService, String tag, long requestedFutureFireTimeSecs, boolean updateCurrent) {
        // The one-off may run during the last fifth before the requested delay: for 3600 s the
        // window is 2880 to 3600 s, for 30 s it is 24 to 30 s.
        long windowStartDelaySeconds = requestedFutureFireTimeSecs - requestedFutureFireTimeSecs/5;
        long windowEndDelaySeconds = requestedFutureFireTimeSecs;
        OneoffTask oneoffTask = GcmNetworkManagerHelper.buildOneoffTask(gcmTaskService, tag, windowStartDelaySeconds, windowEndDelaySeconds, updateCurrent);
        mGcmNetworkManager.schedule(oneoffTask);
    }

    private void schedulePeriodicTask(Class gcmTaskService, String tag, long interval, boolean updateCurrent) {
        // The periodic task shares the tag with the one-off, so the two together give an early
        // first run and then regular repeats.
        PeriodicTask periodicTask = GcmNetworkManagerHelper.buildPeriodicTask(gcmTaskService, tag, interval, updateCurrent);
        mGcmNetworkManager.schedule(periodicTask);
    }
}
