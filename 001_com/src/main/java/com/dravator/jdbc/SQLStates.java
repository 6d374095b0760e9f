package com.dravator.jdbc;

import java.sql.SQLException;

/**
 * The SQL states the driver reports. Each constant is a template: {@link #clone()} makes a fresh
 * exception of it to throw.
 */
public final class SQLStates {
    public static final SQLStates OK = new SQLStates("00000", 0, "OK");
    private static final SQLStates GENERIC = new SQLStates("HY000", -1, "Generic error");
    public static final SQLStates CURSOR_NOT_ON_ROW = new SQLStates("24000", -2, "The cursor is not on a row");
    public static final SQLStates UNEXPECTED_EOF = new SQLStates("08S01", -3, "Unexpected end of stream");
    public static final SQLStates INVALID_PROPERTY = new SQLStates("HY024", -4, "Invalid connection property value");

    private final String sqlState;
    private final int sqlCode;
    private final String sqlReason;

    private SQLStates(final String sqlState, final int sqlCode, final String sqlReason) {
        this.sqlState = sqlState;
        this.sqlCode = sqlCode;
        this.sqlReason = sqlReason;
    }

    public String getSqlState() {
        return sqlState;
    }

    public int getSqlCode() {
        return sqlCode;
    }

    public String getSqlReason() {
        return sqlReason;
    }

    /**
     * A new exception with this state, code and reason.
     */
    @Override
    public SQLException clone() {
        return new SQLException(sqlReason, sqlState, sqlCode);
    }

    /**
     * A new exception with this state and code, its reason followed by the given detail.
     */
    public SQLException cloneAndSpecify(final String detail) {
        return new SQLException(String.format("%s: %s", sqlReason, detail), sqlState, sqlCode);
    }

    /**
     * A generic error caused by the given exception.
     */
    public static SQLException newGenericException(final Exception cause) {
        return new SQLException(String.format("%s: %s", GENERIC.sqlReason, cause.getMessage()), GENERIC.sqlState,
                GENERIC.sqlCode, cause);
    }
}
