package com.dravator.procedures;

/**
 * Stands for SQL NULL in the rows of a {@link ResultSetBuilder}, which coerces every other value
 * to its column's class.
 */
public final class RSBuilderNull {
    public static final RSBuilderNull INSTANCE = new RSBuilderNull();

    private RSBuilderNull() {
    }

    @Override
    public String toString() {
        return "NULL";
    }
}
