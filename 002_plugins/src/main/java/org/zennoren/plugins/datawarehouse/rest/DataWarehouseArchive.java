/*
 * A REST view of a stream's archive, built from a catalog entry: the table identifier is turned
 * into its string form and the restore history is never null. The entity attributes and defaults
 * describe which properties a listing shows and how it sorts them.
 */
package org.zennoren.plugins.datawarehouse.rest;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

import javax.annotation.Nullable;

import org.zennoren.plugins.datawarehouse.CatalogEntry;
import org.graylog2.rest.resources.entities.EntityAttribute;
import org.graylog2.rest.resources.entities.EntityDefaults;

/**
 * A stream's archive as listed over REST.
 */
public record DataWarehouseArchive(@JsonProperty("id") String id,
                                   @JsonProperty("stream_id") String streamId,
                                   @JsonProperty("last_known_stream_title") @Nullable String lastKnownStreamTitle,
                                   @JsonProperty("data_warehouse_enabled") boolean dataWarehouseEnabled,
                                   @JsonProperty("iceberg_table_identifier") @Nullable String icebergTableIdentifier,
                                   @JsonProperty("backend_id") @Nullable String backendId,
                                   @JsonProperty("record_count") @Nullable Long recordCount,
                                   @JsonProperty("min_timestamp") @Nullable Instant minTimestamp,
                                   @JsonProperty("max_timestamp") @Nullable Instant maxTimestamp,
                                   @JsonProperty("restore_history") List<CatalogEntry.RestoreOperation> restoreHistory) {
    /**
     * Each attribute names a JSON property of this record with a display title and two flags; only
     * the stream title sets the second flag.
     */
    public static final List<EntityAttribute> ENTITY_ATTRIBUTES = List.of(
            new EntityAttribute("last_known_stream_title", "Stream", true, true),
            new EntityAttribute("record_count", "Messages", true, false),
            new EntityAttribute("min_timestamp", "From", true, false),
            new EntityAttribute("max_timestamp", "To", true, false));
    /**
     * Listings sort by stream title ascending unless the request asks otherwise.
     */
    public static final EntityDefaults ENTITY_DEFAULTS = new EntityDefaults("last_known_stream_title", "asc");

    public static DataWarehouseArchive fromCatalogEntry(CatalogEntry entry) {
        // A null restore history becomes an empty list, so clients can iterate it without a null
        // check, while a null table identifier stays null; all other values are copied across as
        // they are.
        return new DataWarehouseArchive(entry.id(), entry.streamId(), entry.lastKnownStreamTitle(), entry.dataWareHouseEnabled(),
                entry.icebergTableIdentifier() == null ? null : entry.icebergTableIdentifier().toString(), entry.backendId(),
                entry.recordCount(), entry.minTimestamp(), entry.maxTimestamp(),
                entry.restoreHistory() == null ? List.of() : entry.restoreHistory());
    }
}
