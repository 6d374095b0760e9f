/*
 * One MongoDB document per archiving configuration and stream, read and written by Jackson under
 * snake_case names; unknown stored properties are skipped on read. The id is marked as the MongoDB
 * ObjectId and carried as a nullable string. The Iceberg table identifier is stored as a string
 * and rebuilt by the paired converters. The table statistics, backend and restore history may all
 * be null. Each restore operation nests a list of restore indices, and each of those pairs an
 * index set with an index name.
 */
package org.zennoren.plugins.datawarehouse;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.time.Instant;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.iceberg.catalog.TableIdentifier;
import org.mongojack.Id;
import org.mongojack.ObjectId;
import org.zennoren.plugins.datawarehouse.iceberg.TableIdentifierConverter;

/**
 * One catalog entry per archiving configuration and stream: the stream's Iceberg table and
 * backend, the table's statistics and the history of retrievals from it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CatalogEntry(@Id @ObjectId @JsonProperty("id") @Nullable String id,
                           @JsonProperty("archive_config_id") String archiveConfigId,
                           @JsonProperty("stream_id") String streamId,
                           @JsonProperty("last_known_stream_title") @Nullable String lastKnownStreamTitle,
                           @JsonProperty("data_warehouse_enabled") boolean dataWareHouseEnabled,
                           @JsonProperty("iceberg_table_identifier")
                           @JsonSerialize(converter = TableIdentifierConverter.ToString.class)
                           @JsonDeserialize(converter = TableIdentifierConverter.FromString.class)
                           @Nullable TableIdentifier icebergTableIdentifier,
                           @JsonProperty("backend_id") @Nullable String backendId,
                           @JsonProperty("record_count") @Nullable Long recordCount,
                           @JsonProperty("min_timestamp") @Nullable Instant minTimestamp,
                           @JsonProperty("max_timestamp") @Nullable Instant maxTimestamp,
                           @JsonProperty("restore_history") @Nullable List<RestoreOperation> restoreHistory) {
    /**
     * Jackson builds entries through this canonical constructor; it checks nothing, so a field
     * absent from stored data arrives null even where it is not marked nullable, and the flag
     * arrives false.
     */
    @JsonCreator
    public CatalogEntry {
    }

    /**
     * One retrieval of a time range into restored indices.
     */
    public record RestoreOperation(@JsonProperty("id") String id,
                                   @JsonProperty("restore_indices") List<RestoreIndex> restoreIndices,
                                   @JsonProperty("from") Instant from,
                                   @JsonProperty("to") Instant to,
                                   @JsonProperty("restored_at") Instant restoredAt,
                                   @JsonProperty("restored_documents") long restoredDocuments,
                                   @JsonProperty("index_failures") long indexFailures,
                                   @JsonProperty("partially_restored") boolean partiallyRestored) {
        /**
         * Also the Jackson creator; as these are primitives, missing counts read as 0 and a
         * missing partially_restored flag reads as false.
         */
        @JsonCreator
        public RestoreOperation {
        }
    }

    /**
     * Names one index a restore wrote, with the index set that index belongs to.
     */
    public record RestoreIndex(@JsonProperty("index_set_id") String indexSetId,
                               @JsonProperty("index_name") String indexName) {
        @JsonCreator
        public RestoreIndex {
        }
    }
}
