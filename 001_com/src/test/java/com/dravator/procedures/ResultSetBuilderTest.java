/*
 * Checks that the result set builder turns string cells into the Java class of each declared
 * column type, keeps the null marker, and rejects a row of the wrong width. It then checks the
 * same conversion for rows appended from, or copied out of, an existing result, where a plain null
 * cell becomes RSBuilderNull.INSTANCE.
 */
package com.dravator.procedures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dravator.jdbc.Results;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ResultSetBuilderTest {
    @Test
    void rowsAreCoercedToTheColumnClassesAndNullIsKept() throws Exception {
        final ResultSetBuilder builder = new ResultSetBuilder("db");
        builder.setResultSetMetadata(new ArrayList<>(List.of("id", "name")), new ArrayList<>(List.of("int", "VARCHAR")));
        builder.addRow(new ArrayList<>(List.of("42", "a")));
        builder.addRow(new ArrayList<>(List.of(RSBuilderNull.INSTANCE, "b")));
        // The column type is given in lower case as "int", yet "42" comes back as the Integer 42,
        // so type names match without regard to case.
        assertEquals(List.of(42, "a"), builder.getRow(0));
        assertEquals(List.of(RSBuilderNull.INSTANCE, "b"), builder.getRow(1));
        // A one-cell row against two declared columns must throw.
        assertThrows(Exception.class, () -> builder.addRow(new ArrayList<>(List.of("x"))));

        builder.appendExistingResultSet(Results.of(List.of("id", "name"), List.of("INT", "VARCHAR"), Optional.empty(),
                List.of(Arrays.asList("7", null))));
        assertEquals(List.of(7, RSBuilderNull.INSTANCE), builder.getRow(2));

        final ResultSetBuilder copy = new ResultSetBuilder("db");
        copy.fromExistingResultSet(Results.of(List.of("n"), List.of("BIGINT"), Optional.empty(),
                List.of(List.of("1"), List.of("2"))));
        // BIGINT cells come back as Long values, so the expected rows hold 1L and 2L rather than
        // int values.
        assertEquals(List.of(List.of(1L), List.of(2L)), List.of(copy.getRow(0), copy.getRow(1)));
    }
}
