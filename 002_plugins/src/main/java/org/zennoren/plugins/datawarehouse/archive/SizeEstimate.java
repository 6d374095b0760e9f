package org.zennoren.plugins.datawarehouse.archive;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import javax.annotation.Nullable;

import org.apache.iceberg.catalog.TableIdentifier;
import org.zennoren.plugins.datawarehouse.iceberg.TableIdentifierConverter;

/**
 * Rows, bytes and data files of one stream's archive in a time range.
 */
public record SizeEstimate(@JsonProperty("archive_name") String archiveName,
                           @JsonProperty("table_identifier") @JsonSerialize(converter = TableIdentifierConverter.ToString.class)
                           @Nullable TableIdentifier tableIdentifier,
                           @JsonProperty("row_count") long rowCount,
                           @JsonProperty("size_bytes") long sizeBytes,
                           @JsonProperty("files_count") long filesCount) {
}
