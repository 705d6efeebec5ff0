/*
 * Collects Wi-Fi scan results and publishes each batch as one event to registered callbacks. start
 * registers this receiver for scan-results broadcasts and stop unregisters it, with mStarted
 * keeping each from acting twice. trigger asks the WifiManager to scan, and the resulting
 * broadcast arrives at onReceive. onReceive converts every ScanResult into a WifiResult and picks
 * the strongest; createWifiEventItem then adds connection state and the AppContext correlation and
 * visit ids before every callback is notified.
 */
package com.talvato.android.quinoa.lib.components.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.common.base.Strings;
import com.talvato.android.quinoa.lib.DeviceServices;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.ISensorComponentTrigger;
import com.talvato.android.quinoa.lib.components.ISensorEventCallback;
import com.talvato.android.quinoa.lib.components.ISensorEventProducer;
import com.talvato.android.quinoa.lib.components.SensorComponentStatus;
import com.talvato.android.quinoa.lib.components.SensorComponentType;
import com.talvato.android.quinoa.lib.helpers.PrivacyUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WifiComponent extends BroadcastReceiver implements ISensorEventProducer, ISensorComponentTrigger {

    private final static Tracer TRACER = new Tracer("WifiComponent");
    /**
     * Number of buckets for calculateSignalLevel, so signal levels fall between 0 and 99 and can
     * be compared across access points.
     */
    private final int NUM_WIFI_LEVELS = 100;
    private final AppContext mAppContext;
    /**
     * Callbacks are notified in the order they were added. A callback added twice is notified
     * twice, and one remove call drops only one of those entries.
     */
    private final List<ISensorEventCallback> mCallbacks = new ArrayList<>();
    /**
     * Tracks whether the receiver is registered, so start and stop each act only once per cycle;
     * Android throws when a receiver that is not registered is unregistered.
     */
    private Boolean mStarted = false;

    public WifiComponent(AppContext appContext) {
        mAppContext = appContext;
    }

    @Override
    public AppContext getAppContext() {
        return mAppContext;
    }

    @Override
    public String getName() {
        return "Wifi";
    }

    @Override
    public void start(QuinoaContext quinoaContext) {
        if (!mStarted) {
            mStarted = !mStarted;
            TRACER.trace("Starting wifi scanning.");
            quinoaContext.registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
    }

    @Override
    public void stop(QuinoaContext quinoaContext) {
        if (mStarted) {
            TRACER.trace("Stopping wifi scanning.");
            quinoaContext.unregisterReceiver(this);
            mStarted = false;
        }
    }

    @Override
    public SensorComponentStatus getStatus() {
        return mStarted ? SensorComponentStatus.STARTED : SensorComponentStatus.STOPPED;
    }

    @Override
    public SensorComponentType getType() {
        return SensorComponentType.WIFI;
    }

    @Override
    public void addCallback(ISensorEventCallback consumer) {
        mCallbacks.add(consumer);
    }

    @Override
    public void removeCallback(ISensorEventCallback consumer) {
        mCallbacks.remove(consumer);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            TRACER.trace("Received a wifi scan result.");
            // A new QuinoaContext wraps the broadcast's Context, because the context passed to
            // start is not kept.
            QuinoaContext quinoaContext = new QuinoaContext(context);
            WifiManager wifiManager = quinoaContext.getWifiManager();
            // hold the wifi scan results
            List<ScanResult> scanResults = wifiManager.getScanResults();
            // When no results are available, no event is sent.
            if (scanResults != null) {
                List<WifiResult> accessPointList = new ArrayList<>(scanResults.size());
                WifiResult strongestAP = null;
                // Starting below the lowest level of 0 makes the first access point the initial
                // strongest. The strict comparison keeps the earliest of equally strong points,
                // and an empty list leaves strongestAP null.
                int strongestAPSignalLevel = -1;
                for (ScanResult scanResult : scanResults) {
                    final int absoluteSignal = WifiManager.calculateSignalLevel(scanResult.level, NUM_WIFI_LEVELS);
                    final WifiResult accessPoint = new WifiResult(PrivacyUtil.obfuscateWifiSSID(scanResult.BSSID), PrivacyUtil.obfuscateWifiSSID(scanResult.SSID),
                            scanResult.capabilities, scanResult.frequency,
                            absoluteSignal);
                    if (absoluteSignal > strongestAPSignalLevel) {
                        strongestAP = accessPoint;
                        strongestAPSignalLevel = absoluteSignal;
                    }

                    // Add the wifi result to our event
                    accessPointList.add(accessPoint);
                }
                WifiEventItem eventItem = createWifiEventItem(accessPointList, quinoaContext, strongestAP);
                notifyCallbacks(eventItem);
            }
        } catch (Exception ex) {
            // Every failure, including one thrown by a callback, is traced and swallowed. A
            // callback that throws stops the callbacks after it from being notified for this scan.
            TRACER.traceError(ex);
        }
    }

    private WifiEventItem createWifiEventItem
            (
                    List<WifiResult> accessPointList,
                    QuinoaContext quinoaContext,
                    WifiResult strongestAP) {
        // Connection state is read when the event is built, not when the scan ran.
        boolean isWifiConnected = new DeviceServices(quinoaContext).isWifiConnected();
        WifiManager wifiManager = quinoaContext.getWifiManager();
        String connectedSSID = getConnectedSSID(isWifiConnected, wifiManager);

        return new WifiEventItem(
                new Date(),
                isWifiConnected,
                accessPointList,
                strongestAP,
                accessPointList.size(),
                PrivacyUtil.obfuscateWifiSSID(connectedSSID),
                // Event meta data
                mAppContext.getCorrelationId(),
                mAppContext.getParentCorrelationId(),
                mAppContext.getVisitId());
    }

    private String getConnectedSSID(boolean isWifiConnected, WifiManager wifiManager) {
        String connectedSSID = "";
        // Returns an empty string unless Wi-Fi is connected and the connection reports a non-empty
        // SSID. Double quotes are stripped, so an SSID reported as "HomeNet" becomes HomeNet.
        if (isWifiConnected && wifiManager.getConnectionInfo() != null) {
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (!Strings.isNullOrEmpty(connectionInfo.getSSID())) {
                connectedSSID = connectionInfo.getSSID().replace("\"", "");
            }
        }
        return connectedSSID;
    }

    private void notifyCallbacks(WifiEventItem wifiEvent) {
        for (ISensorEventCallback callback : mCallbacks) {
            callback.onEventOccured(this, wifiEvent);
        }
    }

    @Override
    public void trigger(QuinoaContext quinoaContext) {
        TRACER.trace("Triggering a wifi scan.");
        // Results are not returned here. They arrive later through the scan-results broadcast,
        // which onReceive handles only while the component is started.
        quinoaContext.getWifiManager().startScan();
    }

    @Override
    public String toString() {
        return "WifiComponent{" +
                ", mComponentInfo=" + mAppContext +
                ", mStarted=" + mStarted +
                "} ";
    }
}
