/*
 * A stored per-stream archiving switch, mapped by Jackson to MongoDB documents; the id is a hex
 * string held as an ObjectId in the database, and unknown properties in stored documents are
 * ignored.
 */
package org.zennoren.plugins.datawarehouse.rest;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.mongojack.Id;
import org.mongojack.ObjectId;

/**
 * Whether a stream's messages are archived in the data warehouse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record DataWarehouseArchivingConfiguration(@Id @ObjectId @JsonProperty("id") @Nullable String id,
                                                  @JsonProperty("stream_id") String streamId,
                                                  @JsonProperty("last_known_stream_title") @Nullable String lastKnownStreamTitle,
                                                  @JsonProperty("enabled") boolean enabled) {
    /**
     * Marks the canonical constructor as the one Jackson uses to build the record from its JSON
     * properties.
     */
    @JsonCreator
    public DataWarehouseArchivingConfiguration {
    }
}
