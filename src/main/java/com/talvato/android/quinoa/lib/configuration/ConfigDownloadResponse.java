/*
 * Holds the parsed JSON body of a configuration download: the sensor configuration, a free-form
 * map of algorithm settings and an optional notification. Gson fills the three fields reflectively
 * from the 'config', 'algorithm_settings' and 'notification' keys. A key missing from the JSON
 * leaves its field null, so callers of the getters must allow for null.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.google.gson.annotations.SerializedName;
import com.talvato.android.quinoa.lib.notifications.QuinoaNotification;

import java.util.Map;

/**
 * Intended to be a gson object for a JSON response to a request
 * to download a configuration file from the remote servers.
 */
class ConfigDownloadResponse {

    @SerializedName("config")
    private SensorConfigDownloadResponse mSensorConfigDownloadResponse;

    /**
     * Values are typed only as Object, so nested objects, lists and numbers keep whatever types
     * Gson produced while parsing.
     */
    @SerializedName("algorithm_settings")
    private Map<String, Object> mAlgorithmConfigDownloadResponse;

    @SerializedName("notification")
    private QuinoaNotification mNotification;

    public SensorConfigDownloadResponse getSensorConfigDownloadResponse() {
        return mSensorConfigDownloadResponse;
    }

    public Map<String, Object> getAlgorithmConfigDownloadResponse() {
        return mAlgorithmConfigDownloadResponse;
    }

    public QuinoaNotification getNotification() {
        return mNotification;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConfigDownloadResponse)) return false;

        ConfigDownloadResponse that = (ConfigDownloadResponse) o;

        // Two null fields count as equal here. All three fields are compared, matching the fields
        // that hashCode combines, so equal responses get equal hash codes.
        if (mAlgorithmConfigDownloadResponse != null ? !mAlgorithmConfigDownloadResponse.equals(that.mAlgorithmConfigDownloadResponse) : that.mAlgorithmConfigDownloadResponse != null)
            return false;
        if (mSensorConfigDownloadResponse != null ? !mSensorConfigDownloadResponse.equals(that.mSensorConfigDownloadResponse) : that.mSensorConfigDownloadResponse != null)
            return false;
        return !(mNotification != null ? !mNotification.equals(that.mNotification) : that.mNotification != null);

    }

    @Override
    public int hashCode() {
        // Fields are combined with a multiplier of 31, and a null field contributes 0.
        int result = mSensorConfigDownloadResponse != null ? mSensorConfigDownloadResponse.hashCode() : 0;
        result = 31 * result + (mAlgorithmConfigDownloadResponse != null ? mAlgorithmConfigDownloadResponse.hashCode() : 0);
        result = 31 * result + (mNotification != null ? mNotification.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "ConfigDownloadResponse{" +
                "mSensorConfigDownloadResponse=" + mSensorConfigDownloadResponse +
                ", mAlgorithmConfigDownloadResponse=" + mAlgorithmConfigDownloadResponse +
                ", mNotification=" + mNotification +
                '}';
    }
}
