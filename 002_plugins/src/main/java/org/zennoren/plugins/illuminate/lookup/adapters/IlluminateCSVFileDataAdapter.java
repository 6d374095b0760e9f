/*
 * Defines the stored configuration of the Illuminate CSV data adapter type as an immutable
 * AutoValue object that Jackson reads through its builder. NAME is both the JSON type id and the
 * default of the type field. As a result, a config built in code, as
 * IlluminateLookupTableServiceFactory.remapCSVAdapterConfig builds one, carries the right type
 * without setting it.
 */
package org.zennoren.plugins.illuminate.lookup.adapters;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.auto.value.AutoValue;

import org.graylog2.plugin.lookup.LookupDataAdapterConfiguration;

/**
 * The CSV file data adapter of Illuminate lookup tables. Its path is relative to the Illuminate
 * data directory.
 */
public class IlluminateCSVFileDataAdapter {
    public static final String NAME = "illuminate_csvfile";

    @AutoValue
    @JsonTypeName(NAME)
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonDeserialize(builder = Config.Builder.class)
    public abstract static class Config implements LookupDataAdapterConfiguration {
        @Override
        @JsonProperty("type")
        public abstract String type();

        @JsonProperty("path")
        public abstract String path();

        /**
         * Defaults to a comma; remapCSVAdapterConfig overwrites it with the separator of the
         * config it copies.
         */
        @JsonProperty("separator")
        public abstract String separator();

        @JsonProperty("key_column")
        public abstract String keyColumn();

        @JsonProperty("value_column")
        public abstract String valueColumn();

        public static Builder builder() {
            return Builder.create();
        }

        public abstract Builder toBuilder();

        @AutoValue.Builder
        public abstract static class Builder {
            /**
             * Only type and separator get defaults, so path, key_column and value_column must be
             * set, or build() throws IllegalStateException.
             */
            @JsonCreator
            public static Builder create() {
                return new AutoValue_IlluminateCSVFileDataAdapter_Config.Builder().type(NAME).separator(",");
            }

            @JsonProperty("type")
            public abstract Builder type(String type);

            @JsonProperty("path")
            public abstract Builder path(String path);

            @JsonProperty("separator")
            public abstract Builder separator(String separator);

            @JsonProperty("key_column")
            public abstract Builder keyColumn(String keyColumn);

            @JsonProperty("value_column")
            public abstract Builder valueColumn(String valueColumn);

            public abstract Config build();
        }
    }
}
