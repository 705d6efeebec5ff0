/*
 * Wraps an Android Context and passes through to it for system services, PendingIntents,
 * receivers, services, preferences and the library's files directory. Scheduling code builds its
 * PendingIntents here, so an alarm can later be cancelled or detected by rebuilding an equal one.
 * Two wrappers are equal when they hold equal Contexts.
 */
package com.talvato.android.quinoa.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.common.base.Optional;
import com.talvato.android.quinoa.lib.helpers.SensorHelper;

import java.io.File;

public class QuinoaContext {

    private final static Tracer TRACER = new Tracer("QuinoaContext");
    private Context mContext;

    /**
     * Leaves mContext null: equals and hashCode allow for that, while the delegating methods
     * dereference it.
     */
    protected QuinoaContext() {

    }

    public QuinoaContext(android.content.Context context) {
        mContext = context;
    }

    public LocationManager getLocationManager() {
        return (LocationManager) mContext.getSystemService(mContext.LOCATION_SERVICE);
    }

    public AlarmManager getAlarmManager() {
        return (AlarmManager) mContext.getSystemService(mContext.ALARM_SERVICE);
    }

    public PendingIntent createPendingIntent(Class serviceType) {
        // Request code 0 and FLAG_UPDATE_CURRENT mean every call for the same class yields the
        // same PendingIntent, with its extras updated, which cancelling an alarm depends on.
        return PendingIntent.getService(mContext, 0, createIntent(serviceType), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public PendingIntent createPendingIntent(Intent intent, int requestCode) {
        return PendingIntent.getService(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public PendingIntent createBroadcastPendingIntent(Intent intent, int flags) {
        // With PendingIntent.FLAG_NO_CREATE this returns null when no matching broadcast exists,
        // letting callers test whether an alarm was already registered.
        return PendingIntent.getBroadcast(mContext, 0, intent, flags);
    }

    public PendingIntent createBroadcastPendingIntent(Intent intent) {
        return createBroadcastPendingIntent(intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public PendingIntent createBroadcastPendingIntent(Class receiverType) {
        return createBroadcastPendingIntent(createIntent(receiverType));
    }

    public Intent createIntent(Class serviceType) {
        return new Intent(mContext, serviceType);
    }

    public WifiManager getWifiManager() {
        return (WifiManager) mContext.getSystemService(mContext.WIFI_SERVICE);
    }

    public Optional<PackageInfo> getPackageInfo() {
        // NameNotFoundException is swallowed, so a lookup failure comes back as an absent Optional
        // rather than an exception.
        Optional<PackageInfo> packageInfoOptional = Optional.absent();
        try {
            PackageManager pm = mContext.getPackageManager();
            packageInfoOptional = Optional.of(pm.getPackageInfo(mContext.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException ignore) {
        }
        return packageInfoOptional;
    }

    public String getAppVersion() {
        // An absent package info yields an empty string rather than null.
        String result = "";
        Optional<PackageInfo> packageInfoOptional = getPackageInfo();
        if (packageInfoOptional.isPresent()) {
            result = packageInfoOptional.get().versionName;
        }
        return result;
    }

    public ConnectivityManager getConnectivityManager() {
        // Returns null if getSystemService throws, so callers must check before use.
        ConnectivityManager connectivityManager = null;
        try {
            connectivityManager = (ConnectivityManager) mContext.getSystemService(mContext.CONNECTIVITY_SERVICE);
        } catch (Exception e1) {
            TRACER.trace("Error retrieving Wifi status");
        }

        return connectivityManager;
    }

    public android.content.Intent registerReceiver(BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        return mContext.registerReceiver(broadcastReceiver, intentFilter);
    }

    public void unregisterReceiver(BroadcastReceiver broadcastReceiver) {
        mContext.unregisterReceiver(broadcastReceiver);
    }

    /**
     * Gets hold of the shared preferences in multi process mode.
     */
    public SharedPreferences getSharedPreferences(String storeName) {
        // MODE_MULTI_PROCESS reloads the file when the preferences are fetched again, so values
        // written by another process of the app become visible.
        return mContext.getSharedPreferences(storeName, Context.MODE_MULTI_PROCESS);
    }

    public GoogleApiClient.Builder createGoogleApiClientBuilder() {
        return new GoogleApiClient.Builder(mContext);
    }

    public void startService(Intent intent) {
        mContext.startService(intent);
    }

    public void stopService(Intent intent) {
        mContext.stopService(intent);
    }

    public void sendBroadcast(Intent intent) {
        mContext.sendBroadcast(intent);
    }

    public String getFilesDirectoryPath() {
        // Ends with a separator, so callers such as getEventDirectory append a name directly.
        return mContext.getFilesDir().getAbsolutePath() + "/sense360/";
    }

    public File getEventDirectory() {
        return new File(getFilesDirectoryPath() + "event");
    }

    //Equality depends on the actual context - QuinoaContexts that wrap the same Context are the same
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QuinoaContext)) return false;

        QuinoaContext that = (QuinoaContext) o;

        // Both wrapped contexts being null also counts as equal, matching hashCode returning 0 for
        // null.
        if (mContext != null ? !mContext.equals(that.mContext) : that.mContext != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return mContext != null ? mContext.hashCode() : 0;
    }

    public String getAppId() {
        return getApplicationInfo().packageName;
    }

    public Object getSystemService(String name) {
        return mContext.getSystemService(name);
    }

    public SensorHelper getSensorHelper() {
        // A new helper is built on every call, bound to this wrapper.
        return new SensorHelper(this);
    }

    public NotificationCompat.Builder createNotificationBuilder() {
        return new NotificationCompat.Builder(mContext);
    }

    public GcmNetworkManager getGcmNetworkManager() {
        return GcmNetworkManager.getInstance(mContext);
    }

    public Resources getResources() {
        return mContext.getResources();
    }

    public ApplicationInfo getApplicationInfo() {
        return mContext.getApplicationInfo();
    }

    public Context getContext() {
        return mContext;
    }
}
