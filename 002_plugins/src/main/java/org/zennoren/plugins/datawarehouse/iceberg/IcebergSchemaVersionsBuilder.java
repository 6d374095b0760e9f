/*
 * Gathers schema versions into a map sorted by schema id and hands out an unmodifiable copy of it.
 * A second version with an id already present throws IllegalArgumentException and leaves the first
 * one in place.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import java.util.Collections;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Collects schema versions by schema id. A schema id given twice is refused.
 */
public final class IcebergSchemaVersionsBuilder {
    private final SortedMap<Integer, IcebergSchemaRegistry.SchemaVersion> versions = new TreeMap<>();

    private IcebergSchemaVersionsBuilder() {
    }

    public static IcebergSchemaVersionsBuilder create() {
        return new IcebergSchemaVersionsBuilder();
    }

    public IcebergSchemaVersionsBuilder add(IcebergSchemaRegistry.SchemaVersion version) {
        if (versions.putIfAbsent(version.schemaId(), version) != null) {
            throw new IllegalArgumentException("Duplicate schema version: " + version.schemaId());
        }
        return this;
    }

    public SortedMap<Integer, IcebergSchemaRegistry.SchemaVersion> build() {
        // Because build returns a copy, later add calls do not change maps that were already
        // built.
        return Collections.unmodifiableSortedMap(new TreeMap<>(versions));
    }
}
