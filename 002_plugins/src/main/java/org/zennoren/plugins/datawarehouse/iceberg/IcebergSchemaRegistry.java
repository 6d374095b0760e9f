/*
 * Holds the table schema versions in a map sorted by integer key. Each version carries its full
 * column list and the updates that lead to it from the version before. The initial and latest
 * schemas are built from the first and last entries. getSchemaVersionsSince returns the versions
 * after a given schema id, and calling applyUpdate for their updates in turn moves an older table
 * forward. Partitioning by hour and sorting newest first are built against a specific schema,
 * because both are bound to one.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import java.util.List;
import java.util.Objects;
import java.util.SortedMap;

import org.apache.iceberg.PartitionSpec;
import org.apache.iceberg.Schema;
import org.apache.iceberg.SortOrder;
import org.apache.iceberg.UpdateSchema;
import org.apache.iceberg.types.Types;

import static org.apache.iceberg.types.Types.NestedField.optional;
import static org.apache.iceberg.types.Types.NestedField.required;
import static org.graylog2.shared.utilities.StringUtils.f;

public final class IcebergSchemaRegistry {

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_RAW = "raw";
    public static final String COLUMN_RAW_ORIGINAL_SOURCE = "raw_original_source";
    public static final String COLUMN_INDEXED = "indexed";

    /**
     * The field ids 1 to 5 keep the same meaning in every version. Version 1 adds
     * raw_original_source as optional and indexed as required, and version 2 changes indexed to
     * optional.
     */
    private static final SortedMap<Integer, SchemaVersion> REGISTRY =
            IcebergSchemaVersionsBuilder.create()
                    .add(SchemaVersion.of(0, List.of(
                                    optional(1, COLUMN_ID, Types.StringType.get()),
                                    required(2, COLUMN_TIMESTAMP, Types.TimestampType.withZone()),
                                    required(3, COLUMN_RAW, Types.BinaryType.get())
                            )
                    ))
                    .add(SchemaVersion.of(1,
                            List.of(
                                    optional(1, COLUMN_ID, Types.StringType.get()),
                                    required(2, COLUMN_TIMESTAMP, Types.TimestampType.withZone()),
                                    required(3, COLUMN_RAW, Types.BinaryType.get()),
                                    optional(4, COLUMN_RAW_ORIGINAL_SOURCE, Types.BinaryType.get()),
                                    required(5, COLUMN_INDEXED, Types.BooleanType.get())
                            ),
                            List.of(SchemaUpdate.addColumn(COLUMN_RAW_ORIGINAL_SOURCE),
                                    SchemaUpdate.addColumn(COLUMN_INDEXED))
                    ))
                    .add(SchemaVersion.of(2,
                            List.of(
                                    optional(1, COLUMN_ID, Types.StringType.get()),
                                    required(2, COLUMN_TIMESTAMP, Types.TimestampType.withZone()),
                                    required(3, COLUMN_RAW, Types.BinaryType.get()),
                                    optional(4, COLUMN_RAW_ORIGINAL_SOURCE, Types.BinaryType.get()),
                                    optional(5, COLUMN_INDEXED, Types.BooleanType.get())
                            ),
                            List.of(
                                    SchemaUpdate.makeColumnOptional(COLUMN_INDEXED)
                            )
                    ))
                    .build();

    private IcebergSchemaRegistry() {}

    public static Schema getInitialSchema() {
        // firstKey throws on an empty map, and requireNonNull guards against a null entry.
        final var version = Objects.requireNonNull(REGISTRY.get(REGISTRY.firstKey()), "initial schema version can't be null");
        // The new Schema takes the version's schemaId as its id.
        return new Schema(version.schemaId, version.columns);
    }

    public static Schema getLatestSchema() {
        final var latestVersion = Objects.requireNonNull(REGISTRY.get(REGISTRY.lastKey()), "latest schema version can't be null");
        return new Schema(latestVersion.schemaId, latestVersion.columns);
    }

    public static List<SchemaVersion> getSchemaVersionsSince(int schemaId) {
        // The versions come back in key order. For example, id 0 gives versions 1 and 2, the
        // latest id gives an empty list, and -1 also includes version 0, which has no updates.
        return REGISTRY.values().stream().filter(v -> v.schemaId() > schemaId).toList();
    }

    /**
     * A PartitionSpec is bound to a schema, so it has to be built for the schema version in use.
     */
    public static PartitionSpec getPartitionSpecForLatestSchema() {
        return getPartitionSpec(getLatestSchema());
    }

    public static PartitionSpec getPartitionSpec(Schema schema) {
        // Partitions the data by the hour of the timestamp column.
        return PartitionSpec.builderFor(schema).hour(COLUMN_TIMESTAMP).build();
    }

    public static SortOrder getSortOrderForLatestSchema() {
        return getSortOrder(getLatestSchema());
    }

    public static SortOrder getSortOrder(Schema schema) {
        // Sorts rows by timestamp in descending order, so the newest rows come first.
        return SortOrder.builderFor(schema).desc(COLUMN_TIMESTAMP).build();
    }

    /**
     * The two-argument factory gives an empty update list, which is what the initial version uses.
     */
    public record SchemaVersion(int schemaId, List<Types.NestedField> columns, List<SchemaUpdate> updates) {

        public static SchemaVersion of(int schemaId, List<Types.NestedField> columns, List<SchemaUpdate> updates) {
            return new SchemaVersion(schemaId, columns, updates);
        }

        public static SchemaVersion of(int schemaId, List<Types.NestedField> columns) {
            return new SchemaVersion(schemaId, columns, List.of());
        }
    }

    public record SchemaUpdate(SchemaUpdate.Operation op, String columnName) {

        public static SchemaUpdate addColumn(String columnName) {
            return new SchemaUpdate(Operation.ADD_COLUMN, columnName);
        }

        public static SchemaUpdate makeColumnOptional(String columnName) {
            return new SchemaUpdate(Operation.MAKE_COLUMN_OPTIONAL, columnName);
        }

        public static SchemaUpdate deleteColumn(String columnName) {
            return new SchemaUpdate(Operation.DELETE_COLUMN, columnName);
        }

        public enum Operation {
            ADD_COLUMN,
            DELETE_COLUMN,
            MAKE_COLUMN_OPTIONAL,
        }

        public void applyUpdate(UpdateSchema updateSchema, SchemaVersion version) {
            switch (op) {
                case ADD_COLUMN -> {
                    // The type and whether the column is required come from the target version's
                    // column list, not from the update itself; a name missing from that list
                    // throws IllegalStateException.
                    final var column = version.columns().stream().filter(c -> c.name().equals(columnName))
                            .findFirst()
                            .orElseThrow(() -> new IllegalStateException(f("Missing column for name: %s", columnName)));
                    if (column.isRequired()) {
                        // New required columns may only be added for schema versions smaller than 2
                        if (version.schemaId() < 2) {
                            // Iceberg rejects a new required column unless incompatible changes
                            // are allowed, because existing rows have no value for it. Version 1
                            // adds the required column indexed this way, since 1 < 2.
                            updateSchema.allowIncompatibleChanges().addRequiredColumn(column.name(), column.type());
                        } else {
                            // From schema version 2 onward a new column must be optional.
                            throw new IllegalArgumentException(f("Column %s cannot be added as a required column. Required columns are not allowed.", column.name()));
                        }
                    } else if (column.isOptional()) {
                        // use default method
                        updateSchema.addColumn(column.name(), column.type());
                    } else {
                        throw new IllegalStateException(f("Column %s is neither required nor optional", column.name()));
                    }
                }
                // Deleting a column and making it optional need only the name, so the version's
                // column list is not read.
                case DELETE_COLUMN -> updateSchema.deleteColumn(columnName());
                case MAKE_COLUMN_OPTIONAL -> updateSchema.makeColumnOptional(columnName());
                default -> throw new IllegalStateException("Unsupported operation: " + op);
            }
        }
    }
}
