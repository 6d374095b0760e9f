// Stand-in for the host's feature flags, read from the settings file (keys "feature_flag.<name>").
package org.graylog2.featureflag;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class FeatureFlags {
    public static final String PREFIX = "feature_flag.";

    private final Map<String, String> flags;

    public FeatureFlags(Map<String, String> flags) {
        this.flags = Map.copyOf(flags);
    }

    public static FeatureFlags fromProperties(Properties properties) {
        final Map<String, String> flags = new TreeMap<>();
        properties.stringPropertyNames().stream()
                .filter(key -> key.startsWith(PREFIX))
                .forEach(key -> flags.put(key.substring(PREFIX.length()), properties.getProperty(key).trim()));
        return new FeatureFlags(flags);
    }

    public boolean isOn(String feature) {
        return "on".equalsIgnoreCase(flags.get(feature));
    }

    public Map<String, String> getAll() {
        return flags;
    }
}
