/*
 * Turns a configuration section into a fused-location event producer. build asks
 * getLocationRequest for a LocationRequest, which reads the priority, fastest interval, interval
 * and smallest displacement settings in that order and applies each one to a single request
 * object. The first setting that is missing or unusable stops the chain. Any
 * InvalidConfigurationException raised on the way is traced and turned into an absent result, so
 * callers get either a ready FusedLocationEventProducer or nothing.
 */
package com.talvato.android.quinoa.lib.components.builders;

import com.google.android.gms.location.LocationRequest;
import com.google.common.base.Optional;
import com.talvato.android.quinoa.lib.QuinoaContext;
import com.talvato.android.quinoa.lib.Tracer;
import com.talvato.android.quinoa.lib.components.AppContext;
import com.talvato.android.quinoa.lib.components.FusedLocationEventProducer;
import com.talvato.android.quinoa.lib.components.ISensorEventProducer;
import com.talvato.android.quinoa.lib.configuration.ConfigSection;

public class FusedLocationEventBuilder implements ISensorComponentBuilder {
    /**
     * Priority names accepted in the config. priorityToInt compares them ignoring case and maps
     * each one to the LocationRequest constant of the same name.
     */
    public static final String PRIORITY_BALANCED_POWER_ACCURACY = "PRIORITY_BALANCED_POWER_ACCURACY";
    public static final String PRIORITY_HIGH_ACCURACY = "PRIORITY_HIGH_ACCURACY";
    public static final String PRIORITY_LOW_POWER = "PRIORITY_LOW_POWER";
    public static final String PRIORITY_NO_POWER = "PRIORITY_NO_POWER";
    /**
     * Config keys read by the setters below. All four are required, and a missing one ends in
     * InvalidConfigurationException.
     */
    public static final String PRIORITY_KEY = "priority";
    public static final String INTERVAL_KEY = "interval";
    public static final String FASTEST_INTERVAL_KEY = "fastestInterval";
    public static final String SMALLEST_DISPLACEMENT_KEY = "smallestDisplacement";
    private static final Tracer TRACER = new Tracer("FusedLocationEventBuilder");

    @Override
    public Optional<ISensorEventProducer> build(ConfigSection configSection, AppContext appContext, QuinoaContext quinoaContext) {
        try {
            Optional<LocationRequest> locationRequest = getLocationRequest(configSection);
            // An absent request means a setting could not be applied, so no producer is built.
            if (!locationRequest.isPresent()) {
                return Optional.absent();
            }
            ISensorEventProducer component = new FusedLocationEventProducer(quinoaContext, appContext, locationRequest.get());
            return Optional.of(component);
        } catch (InvalidConfigurationException ex) {
            // Configuration errors are logged rather than propagated, so a bad section disables
            // this sensor instead of failing the caller.
            TRACER.traceError(ex);
            return Optional.absent();
        }
    }

    protected Optional<LocationRequest> getLocationRequest(ConfigSection configSection)
            throws InvalidConfigurationException {
        LocationRequest locationRequest = new LocationRequest();
        Optional<String> priorityStr = configSection.getStringValue(PRIORITY_KEY);
        // Each setter runs only if the one before it returned true, so later keys are never read
        // after a failure. The request is returned only when all four values have been applied.
        return !setPriority(locationRequest, priorityStr)
                ? Optional.<LocationRequest>absent()
                : !setFastestInterval(locationRequest, configSection)
                    ? Optional.<LocationRequest>absent()
                    : !setInterval(locationRequest, configSection)
                        ? Optional.<LocationRequest>absent()
                        : !setSmallestDisplacement(locationRequest, configSection)
                            ? Optional.<LocationRequest>absent()
                            : Optional.of(locationRequest);
    }

    private boolean setPriority(LocationRequest locationRequest, Optional<String> priorityStr)
            throws InvalidConfigurationException {
        if (!priorityStr.isPresent()) {
            // missingKey always throws, so a missing priority reaches build as an
            // InvalidConfigurationException that names the key.
            missingKey(PRIORITY_KEY);
            return false;
        }
        Optional<Integer> priority = priorityToInt(priorityStr.get());
        if (!priority.isPresent()) {
            // A name that is present but unknown, such as 'PRIORITY_MEDIUM', is reported with the
            // text that was given rather than as a missing key.
            throw new InvalidConfigurationException("Could not resolve priority with name: '"
                    + priorityStr.get()
                    + "'");
        }
        locationRequest.setPriority(priority.get());
        return true;
    }

    private Optional<Integer> priorityToInt(String key) {
        // Matching ignores case, so 'priority_low_power' resolves to
        // LocationRequest.PRIORITY_LOW_POWER; any other text yields absent.
        return key.equalsIgnoreCase(PRIORITY_HIGH_ACCURACY)
                ? Optional.of(LocationRequest.PRIORITY_HIGH_ACCURACY)
                : key.equalsIgnoreCase(PRIORITY_BALANCED_POWER_ACCURACY)
                ? Optional.of(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                : key.equalsIgnoreCase(PRIORITY_LOW_POWER)
                ? Optional.of(LocationRequest.PRIORITY_LOW_POWER)
                : key.equalsIgnoreCase(PRIORITY_NO_POWER)
                ? Optional.of(LocationRequest.PRIORITY_NO_POWER)
                : Optional.<Integer>absent();
    }

    private boolean setFastestInterval(LocationRequest locationRequest, ConfigSection configSection)
            throws InvalidConfigurationException {
        // getLongValue truncates the stored Double, so 5000.0 becomes 5000. A value it cannot read
        // comes back absent and is treated like a missing key.
        Optional<Long> fastestInterval = configSection.getLongValue(FASTEST_INTERVAL_KEY);
        if (!fastestInterval.isPresent()) {
            missingKey(FASTEST_INTERVAL_KEY);
            return false;
        }
        locationRequest.setFastestInterval(fastestInterval.get());
        return true;
    }

    private boolean setInterval(LocationRequest locationRequest, ConfigSection configSection)
            throws InvalidConfigurationException {
        Optional<Long> interval = configSection.getLongValue(INTERVAL_KEY);
        if (!interval.isPresent()) {
            missingKey(INTERVAL_KEY);
            return false;
        }
        locationRequest.setInterval(interval.get());
        return true;
    }

    private boolean setSmallestDisplacement(LocationRequest locationRequest, ConfigSection configSection)
            throws InvalidConfigurationException {
        Optional<Long> smallestDisplacement = configSection.getLongValue(SMALLEST_DISPLACEMENT_KEY);
        if (!smallestDisplacement.isPresent()) {
            missingKey(SMALLEST_DISPLACEMENT_KEY);
            return false;
        }
        // The long is widened to the float the request expects, so 10 becomes 10.0.
        locationRequest.setSmallestDisplacement(smallestDisplacement.get());
        return true;
    }

    private void missingKey(String key) throws InvalidConfigurationException {
        // Every missing required key ends here, in an exception that build catches and traces.
        throw new InvalidConfigurationException("Missing required setting " + key);
    }
}
