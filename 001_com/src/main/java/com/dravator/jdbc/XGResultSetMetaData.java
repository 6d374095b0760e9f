/*
 * Exposes JDBC column metadata for a result from three maps handed in at construction: column name
 * to 0-based position, 0-based position to name, and name to declared type string. Each per-column
 * method takes a 1-based JDBC index, resolves it to a name through name(), and then looks up or
 * derives its answer. getColumnType strips length and precision from the type string and maps it
 * to a java.sql.Types code; getColumnClassName, isSigned and isCaseSensitive build on that code.
 * The maps are stored by reference, not copied.
 */
package com.dravator.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;
import java.util.TreeMap;

/**
 * Column names, positions (0-based in the maps, 1-based in the JDBC methods) and SQL type names of
 * a result.
 */
public class XGResultSetMetaData implements ResultSetMetaData {
    /**
     * Only handed out through getCols2Pos; none of the JDBC methods here read it.
     */
    private final Map<String, Integer> cols2Pos;
    /**
     * Keyed by 0-based position, and its size is reported as the column count, so every index from
     * 1 to the count resolves only if the keys run from 0 with no gaps.
     */
    private final TreeMap<Integer, String> pos2Cols;
    /**
     * Type strings are kept as given, e.g. "decimal(10,2)", and getColumnTypeName returns them
     * unchanged.
     */
    private final Map<String, String> cols2Types;
    /**
     * Reported as the catalog of every column.
     */
    private final String databaseName;

    public XGResultSetMetaData(final Map<String, Integer> cols2Pos, final TreeMap<Integer, String> pos2Cols,
            final Map<String, String> cols2Types, final String databaseName) {
        this.cols2Pos = cols2Pos;
        this.pos2Cols = pos2Cols;
        this.cols2Types = cols2Types;
        this.databaseName = databaseName;
    }

    public Map<String, String> getCols2Types() {
        return cols2Types;
    }

    public Map<String, Integer> getCols2Pos() {
        return cols2Pos;
    }

    private String name(final int column) throws SQLException {
        // JDBC index 1 reads key 0; index 0, a negative index or one past the last key finds no
        // entry.
        final String name = pos2Cols.get(column - 1);
        if (name == null) {
            // SQLState 07009 is the standard code for an invalid descriptor index.
            throw new SQLException("No column " + column, "07009");
        }
        return name;
    }

    /**
     * The type name without its length or precision, e.g. "DECIMAL" for "decimal(10,2)".
     */
    private String baseType(final int column) throws SQLException {
        // Uppercasing makes the later switch case-insensitive: "decimal(10,2)" becomes
        // "DECIMAL(10,2)", '(' sits at index 7, and the result is "DECIMAL".
        final String type = cols2Types.get(name(column)).toUpperCase();
        final int paren = type.indexOf('(');
        // trim also handles a space before the parenthesis, as in "VARCHAR (20)".
        return (paren < 0 ? type : type.substring(0, paren)).trim();
    }

    @Override
    public int getColumnCount() {
        return pos2Cols.size();
    }

    @Override
    public String getColumnName(final int column) throws SQLException {
        return name(column);
    }

    @Override
    public String getColumnLabel(final int column) throws SQLException {
        return name(column);
    }

    @Override
    public String getColumnTypeName(final int column) throws SQLException {
        return cols2Types.get(name(column));
    }

    @Override
    public int getColumnType(final int column) throws SQLException {
        // Several spellings share one code, e.g. LONG and BIGINT; any name not listed falls to
        // Types.OTHER.
        switch (baseType(column)) {
        case "BOOLEAN": return Types.BOOLEAN;
        case "BYTE": case "TINYINT": return Types.TINYINT;
        case "SHORT": case "SMALLINT": return Types.SMALLINT;
        case "INT": case "INTEGER": return Types.INTEGER;
        case "LONG": case "BIGINT": return Types.BIGINT;
        case "FLOAT": case "REAL": return Types.REAL;
        case "DOUBLE": return Types.DOUBLE;
        case "DECIMAL": case "NUMERIC": return Types.DECIMAL;
        case "CHAR": return Types.CHAR;
        case "VARCHAR": case "STRING": case "TEXT": return Types.VARCHAR;
        case "DATE": return Types.DATE;
        case "TIME": return Types.TIME;
        case "TIMESTAMP": return Types.TIMESTAMP;
        case "BINARY": case "VARBINARY": case "BLOB": return Types.VARBINARY;
        default: return Types.OTHER;
        }
    }

    /**
     * The Java class of the column's values, from its SQL type.
     */
    @Override
    public String getColumnClassName(final int column) throws SQLException {
        // Follows getColumnType, so aliases share one class, and Types.OTHER gives
        // java.lang.Object.
        switch (getColumnType(column)) {
        case Types.BOOLEAN: return Boolean.class.getName();
        case Types.TINYINT: return Byte.class.getName();
        case Types.SMALLINT: return Short.class.getName();
        case Types.INTEGER: return Integer.class.getName();
        case Types.BIGINT: return Long.class.getName();
        case Types.REAL: return Float.class.getName();
        case Types.DOUBLE: return Double.class.getName();
        case Types.DECIMAL: return java.math.BigDecimal.class.getName();
        case Types.CHAR: case Types.VARCHAR: return String.class.getName();
        case Types.DATE: return java.sql.Date.class.getName();
        case Types.TIME: return java.sql.Time.class.getName();
        case Types.TIMESTAMP: return java.sql.Timestamp.class.getName();
        // byte[].class.getName() yields "[B", the JVM name of a byte array.
        case Types.VARBINARY: return byte[].class.getName();
        default: return Object.class.getName();
        }
    }

    @Override
    public String getCatalogName(final int column) throws SQLException {
        // Called only to check the index, so a bad index throws 07009 instead of returning the
        // catalog.
        name(column);
        return databaseName;
    }

    @Override
    public String getSchemaName(final int column) throws SQLException {
        name(column);
        return "";
    }

    @Override
    public String getTableName(final int column) throws SQLException {
        name(column);
        return "";
    }

    @Override
    public int isNullable(final int column) throws SQLException {
        name(column);
        // columnNullableUnknown, because the maps carry no nullability.
        return columnNullableUnknown;
    }

    /**
     * Returns false for any index, without the range check that name() performs.
     */
    @Override
    public boolean isAutoIncrement(final int column) {
        return false;
    }

    @Override
    public boolean isCaseSensitive(final int column) throws SQLException {
        // Only CHAR and VARCHAR count as case-sensitive, which covers the STRING and TEXT aliases.
        return getColumnType(column) == Types.VARCHAR || getColumnType(column) == Types.CHAR;
    }

    @Override
    public boolean isSearchable(final int column) {
        return true;
    }

    @Override
    public boolean isCurrency(final int column) {
        return false;
    }

    @Override
    public boolean isSigned(final int column) throws SQLException {
        // BOOLEAN, text, date, time, binary and OTHER columns all report unsigned.
        switch (getColumnType(column)) {
        case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT:
        case Types.REAL: case Types.DOUBLE: case Types.DECIMAL:
            return true;
        default:
            return false;
        }
    }

    @Override
    public int getColumnDisplaySize(final int column) {
        // Like getPrecision and getScale below, returns 0 for any index without checking it.
        return 0;
    }

    @Override
    public int getPrecision(final int column) {
        return 0;
    }

    @Override
    public int getScale(final int column) {
        return 0;
    }

    @Override
    public boolean isReadOnly(final int column) {
        return true;
    }

    @Override
    public boolean isWritable(final int column) {
        return false;
    }

    @Override
    public boolean isDefinitelyWritable(final int column) {
        return false;
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        // Unwraps only to a type this object already is; there is no wrapped delegate to fall back
        // to.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper for " + iface);
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) {
        return iface.isInstance(this);
    }
}
