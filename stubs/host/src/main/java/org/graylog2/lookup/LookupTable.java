// Stand-in for the host's live lookup table: answers lookups from the values its data adapter loaded.
package org.graylog2.lookup;

import java.util.Map;

import org.graylog2.plugin.lookup.LookupResult;

public class LookupTable {
    private final String name;
    private final Map<String, String> values;

    public LookupTable(String name, Map<String, String> values) {
        this.name = name;
        this.values = Map.copyOf(values);
    }

    public String name() {
        return name;
    }

    /** The value of the key, or null when the table has none. */
    public LookupResult lookup(Object key) {
        final String value = values.get(String.valueOf(key));
        return value == null ? null : new LookupResult(value);
    }
}
