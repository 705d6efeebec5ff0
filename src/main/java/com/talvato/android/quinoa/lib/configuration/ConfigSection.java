/*
 * Gives typed, optional access to one map of configuration settings, and to nested maps and lists
 * of maps, each wrapped as another ConfigSection. The Optional getters return absent both for a
 * missing key and for a value of the wrong type, tracing the cast failure instead of throwing. The
 * Unwrapped variants turn an absent result into a RuntimeException that names the key. Among the
 * numeric getters, only getIntegerValue accepts any Number; the long and float getters require the
 * value to be stored as a Double.
 */
package com.talvato.android.quinoa.lib.configuration;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.talvato.android.quinoa.lib.Tracer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ConfigSection {
    private static final Tracer TRACER = new Tracer("ConfigSection");
    /**
     * Not copied: the section reads the caller's map directly, so later changes to that map show
     * through.
     */
    private final Map<String, Object> mConfigSettings;

    public ConfigSection(Map<String, Object> configSettings) {
        mConfigSettings = configSettings;
    }

    public Optional<List<ConfigSection>> getConfigSections(String key) {
        Object object = mConfigSettings.get(key);
        if (object != null) {
            List<ConfigSection> configSections = new ArrayList<>();
            try {
                // Every element must be a map. If one is not, its cast throws, the partial list is
                // dropped and the result is absent.
                for (Object mapObj : ((List) object)) {
                    Map<String, Object> map = (Map) mapObj;
                    ConfigSection configSection = new ConfigSection(map);
                    configSections.add(configSection);
                }
                return Optional.of(configSections);
            } catch (Exception ex) {
                TRACER.traceError(ex);

            }
        }
        return Optional.absent();
    }

    public List<ConfigSection> getConfigSectionsUnwrapped(String key) {
        return unwrapOptional(key, getConfigSections(key));
    }

    public Optional<ConfigSection> getConfigSection(String key) {
        Object object = mConfigSettings.get(key);
        if (object != null) {
            try {
                // The unchecked cast checks only that the value is a Map; its key and value types
                // are not checked here.
                Map<String, Object> map = (Map) mConfigSettings.get(key);
                return Optional.of(new ConfigSection(map));
            } catch (Exception ex) {
                TRACER.traceError(ex);
            }
        }
        return Optional.absent();
    }

    public Optional<Long> getLongValue(String key) {
        Object object = mConfigSettings.get(key);
        if (object != null) {
            try {
                // Only a Double is accepted, and its fraction is truncated, so 2.9 gives 2. An
                // Integer or String value gives absent after the failure is traced.
                return Optional.of(((Double) object).longValue());
            } catch (Exception ex) {
                TRACER.traceError(ex);
            }
        }
        return Optional.absent();
    }

    public Optional<Boolean> getBooleanValue(String key) {
        Object object = mConfigSettings.get(key);
        if (object != null) {
            try {
                return Optional.of((Boolean) object);
            } catch (Exception ex) {
                TRACER.traceError(ex);
            }
        }
        return Optional.absent();
    }

    public Boolean getBooleanValueUnwrapped(String key) {
        return unwrapOptional(key, getBooleanValue(key));
    }

    public Optional<Float> getFloatValue(String key) {
        Object object = mConfigSettings.get(key);
        if (object != null) {
            try {
                // Same Double-only rule as getLongValue, narrowed to float.
                return Optional.of(((Double) object).floatValue());
            } catch (Exception ex) {
                TRACER.traceError(ex);
            }
        }
        return Optional.absent();
    }

    public Optional<Integer> getIntegerValue(String key) {
        Object object = mConfigSettings.get(key);
        if (object != null) {
            try {
                // Unlike the long and float getters, any Number works here; the fraction is
                // truncated, so 3.7 gives 3.
                return Optional.of(((Number)object).intValue());
            } catch (Exception ex) {
                TRACER.traceError(ex);
            }
        }
        return Optional.absent();
    }

    public String getStringValueUnwrapped(String key) {
        Optional<String> stringOptional = getStringValue(key);
        return unwrapOptional(key, stringOptional);
    }

    public Optional<String> getStringValue(String key) {
        Object object = mConfigSettings.get(key);
        if (object == null) {
            return Optional.absent();
        }
        // Any non-null value is accepted through toString, so the number 5.0 comes back as "5.0".
        // An empty string counts as absent.
        String str = object.toString();
        return Strings.isNullOrEmpty(str) ? Optional.<String>absent() : Optional.of(str);
    }

    public <T extends Enum<T>> Optional<T> getEnumValueByName(Class<T> enumType, String key) {
        Optional<String> val = getStringValue(key);
        if (!val.isPresent()) {
            return Optional.absent();
        }
        // The name must match an enum constant exactly, including case. An unknown name makes
        // Enum.valueOf throw IllegalArgumentException, which is not caught here.
        return Optional.of(Enum.valueOf(enumType, val.get()));
    }

    private <T> T unwrapOptional(String key, Optional<T> optional) {
        if (!optional.isPresent()) {
            throw new RuntimeException("The key: '" + key + "' does not exist in the current config section");
        }
        return optional.get();
    }

    public void printValues() {
        for (Map.Entry<String, Object> entry: mConfigSettings.entrySet()) {
            TRACER.trace(entry.getKey() + ":" + entry.getValue());
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ConfigSection)) return false;

        ConfigSection that = (ConfigSection) o;

        // Sections compare by the contents of their maps, and two null maps are equal.
        return !(mConfigSettings != null ? !mConfigSettings.equals(that.mConfigSettings) : that.mConfigSettings != null);

    }

    @Override
    public int hashCode() {
        return mConfigSettings != null ? mConfigSettings.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ConfigSection{" +
                "mConfigSettings=" + mConfigSettings +
                '}';
    }
}
