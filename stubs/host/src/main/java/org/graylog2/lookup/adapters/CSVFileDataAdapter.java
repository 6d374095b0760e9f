// Stand-in for the host's CSV file data adapter: only its configuration.
package org.graylog2.lookup.adapters;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;

public class CSVFileDataAdapter {
    public static final String NAME = "csvfile";

    /**
     * Lacks the host's quote character, check interval and case-insensitivity settings.
     */
    public record Config(@JsonProperty("type") String type,
                         @JsonProperty("path") String path,
                         @JsonProperty("separator") String separator,
                         @JsonProperty("key_column") String keyColumn,
                         @JsonProperty("value_column") String valueColumn) implements LookupDataAdapterConfiguration {
    }
}
