/*
 * Supplies Jackson StdConverter pairs that turn Iceberg table identifiers into their dotted string
 * form and back, for single values and for lists. For example, toString of namespace streams.s1
 * with name s1 gives "streams.s1.s1", and parse restores the same namespace and name.
 */
package org.zennoren.plugins.datawarehouse.iceberg;

import com.fasterxml.jackson.databind.util.StdConverter;

import java.util.List;

import org.apache.iceberg.catalog.TableIdentifier;

/**
 * Writes a table identifier as its dotted string ("namespace.table") and reads it back.
 */
public final class TableIdentifierConverter {
    private TableIdentifierConverter() {
    }

    public static class ToString extends StdConverter<TableIdentifier, String> {
        @Override
        public String convert(TableIdentifier value) {
            return value.toString();
        }
    }

    public static class FromString extends StdConverter<String, TableIdentifier> {
        @Override
        public TableIdentifier convert(String value) {
            // The last dot-separated part becomes the table name and the parts before it become
            // the namespace levels.
            return TableIdentifier.parse(value);
        }
    }

    public static class ToListOfStrings extends StdConverter<List<TableIdentifier>, List<String>> {
        @Override
        public List<String> convert(List<TableIdentifier> value) {
            return value.stream().map(TableIdentifier::toString).toList();
        }
    }

    public static class FromListOfStrings extends StdConverter<List<String>, List<TableIdentifier>> {
        @Override
        public List<TableIdentifier> convert(List<String> value) {
            return value.stream().map(TableIdentifier::parse).toList();
        }
    }
}
