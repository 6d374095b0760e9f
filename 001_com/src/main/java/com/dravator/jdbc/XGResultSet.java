/*
 * Presents a streamed query result through the JDBC ResultSet interface. The constructor wraps the
 * batch iterator in a SyncRowCursor, and next advances that cursor. Every value read goes through
 * values(), which checks the closed flag and then takes the value list of the row the cursor is on
 * at that moment. getObject is the single read path: getString and the label lookups route through
 * it via findColumn, and it records lastWasNull for wasNull. The remaining ResultSet methods each
 * throw a fresh SQLFeatureNotSupportedException: typed and stream getters, navigation, fetch
 * settings, updates and holdability.
 */
package com.dravator.jdbc;

import com.ibm.asyncutil.iteration.AsyncIterator;
import com.dravator.metrics.QueryMetrics;
import com.dravator.procedures.RSBuilderNull;
import com.dravator.util.CompletableFutures;
import com.dravator.util.Row;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A forward-only, read-only result read row by row from batches as they arrive, through a
 * {@link SyncRowCursor}. Values are read as objects; the typed getters and updates are not
 * supported.
 */
public class XGResultSet implements ResultSet {
    /**
     * Owns the position in the result. This class keeps no copy of a row, so whichever row the
     * cursor reports when a value is read is the current row.
     */
    private final SyncRowCursor cursor;
    /**
     * Returned as is by getMetaData and consulted by findColumn to turn labels into positions.
     */
    private final XGResultSetMetaData metaData;
    /**
     * The same Optional is handed to the cursor in the constructor and returned by getMetrics.
     */
    private final Optional<QueryMetrics> metrics;
    /**
     * Set only by close and never cleared. Once it is true, next and every value read throw
     * SQLException before the cursor is consulted.
     */
    private boolean closed;
    /**
     * Whether the last value read through getObject, directly or via getString, was SQL NULL. It
     * is false until the first read, keeps its answer when a read throws, and next leaves it
     * unchanged.
     */
    private boolean lastWasNull;

    /**
     * @param batches the result's row batches; the last row of the result is the data end marker
     */
    public XGResultSet(final AsyncIterator<CompletableFutures.SQLResult<List<Row>>> batches, final String queryId,
            final XGResultSetMetaData metaData, final Optional<QueryMetrics> metrics) {
        // The cursor receives the query id and metrics along with the batches. This class never
        // reads the batches itself; only the cursor does.
        this.cursor = new SyncRowCursor(batches, queryId, metrics);
        this.metaData = metaData;
        this.metrics = metrics;
    }

    /**
     * Exposes the shared cursor. Advancing it from outside moves the row that getObject and
     * getEntireRow read, because values() asks the cursor for its row on every call.
     */
    public SyncRowCursor getCursor() {
        return cursor;
    }

    public Optional<QueryMetrics> getMetrics() {
        return metrics;
    }

    private List<Object> values() throws SQLException {
        // Checked before the cursor is consulted, so a closed result set reports closure rather
        // than any cursor state.
        if (closed) {
            throw new SQLException("The result set is closed");
        }
        // When the current row has no value list (its left side is empty), SQLStates.clone builds
        // a new CURSOR_NOT_ON_ROW exception. Each failure therefore throws its own instance, with
        // state 24000 and code -2.
        return cursor.row().left().orElseThrow(SQLStates.CURSOR_NOT_ON_ROW::clone);
    }

    /**
     * The current row's values as a new list the caller may change; SQL NULL is
     * {@link RSBuilderNull}, as in the rows of a result set builder.
     */
    public List<Object> getEntireRow() throws SQLException {
        // Copying first means the replaceAll below edits only the caller's list, never the list
        // held by the cursor's row. The closed and on-row checks of values() apply here as well.
        final List<Object> row = new ArrayList<>(values());
        // A row [7, null, "x"] comes back as [7, RSBuilderNull.INSTANCE, "x"]. This method does
        // not touch lastWasNull, so wasNull still answers for the last getObject call.
        row.replaceAll(v -> v == null ? RSBuilderNull.INSTANCE : v);
        return row;
    }

    /**
     * Builds a new exception with no message on each call, for the caller to throw. It is a
     * SQLException subclass, so it fits every method's throws clause.
     */
    private static SQLException unsupported() {
        return new SQLFeatureNotSupportedException();
    }

    @Override
    public boolean next() throws SQLException {
        // The same closed check as values(), so next on a closed result set fails instead of
        // moving the cursor.
        if (closed) {
            throw new SQLException("The result set is closed");
        }
        // Passes ADVANCE mode to the cursor and returns its answer unchanged. Whether another row
        // exists is decided entirely by the cursor.
        return cursor.next(SyncRowCursor.CursorMode.ADVANCE);
    }

    @Override
    public void close() {
        // Only the flag changes; the cursor and its batches are left as they are. close may be
        // called again without effect, and getMetaData, getCursor and getMetrics still answer
        // afterwards.
        closed = true;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public boolean wasNull() {
        // Reads only the flag set by the last getObject, so it answers even after close.
        return lastWasNull;
    }

    @Override
    public Object getObject(final int columnIndex) throws SQLException {
        // values() runs first, so a closed result set or a cursor that is not on a row fails
        // before the index is checked.
        final List<Object> values = values();
        // Column indexes are 1-based and bounded by the row's own value count, not by the
        // metadata. For a 3-value row, 1 to 3 are valid, while 0 or 4 throw with SQL state 07009.
        if (columnIndex < 1 || columnIndex > values.size()) {
            throw new SQLException("No column " + columnIndex, "07009");
        }
        // Shifts to the list's 0-based index, so column 1 is values.get(0).
        final Object value = values.get(columnIndex - 1);
        // Set only after a successful lookup, so a failed read keeps the previous answer of
        // wasNull.
        lastWasNull = value == null;
        return value;
    }

    @Override
    public Object getObject(final String columnLabel) throws SQLException {
        // findColumn runs before any row access. An unknown label therefore fails with 42703 even
        // on a closed result set.
        return getObject(findColumn(columnLabel));
    }

    @Override
    public String getString(final int columnIndex) throws SQLException {
        // Goes through getObject, so the index check and the lastWasNull update both apply. A
        // non-null value is rendered by its own toString: a BigDecimal 1.50 gives "1.50".
        final Object value = getObject(columnIndex);
        return value == null ? null : value.toString();
    }

    @Override
    public String getString(final String columnLabel) throws SQLException {
        return getString(findColumn(columnLabel));
    }

    @Override
    public XGResultSetMetaData getMetaData() {
        // Returned even after close, since no closed check is made here.
        return metaData;
    }

    @Override
    public int findColumn(final String columnLabel) throws SQLException {
        // The +1 below shows that the map holds 0-based positions. Matching uses the map's own key
        // lookup, so whether letter case matters depends on that map.
        final Integer pos = metaData.getCols2Pos().get(columnLabel);
        // An unknown label throws with SQL state 42703 instead of returning a sentinel index.
        if (pos == null) {
            throw new SQLException("No column " + columnLabel, "42703");
        }
        // Converts to JDBC's 1-based numbering: a label stored at position 0 becomes column 1.
        return pos + 1;
    }

    @Override
    public SQLWarning getWarnings() {
        // No warnings are ever collected, so this always answers null and clearWarnings has
        // nothing to clear.
        return null;
    }

    @Override
    public void clearWarnings() {
    }

    @Override
    public <T> T unwrap(final Class<T> iface) throws SQLException {
        // Accepts any type this object already is, such as ResultSet or XGResultSet. No inner
        // object is wrapped, so any other type throws.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("Not a wrapper for " + iface);
    }

    @Override
    public boolean isWrapperFor(final Class<?> iface) {
        // Matches unwrap: true exactly when unwrap would return rather than throw.
        return iface.isInstance(this);
    }

    /**
     * The typed getters by index throw without checking the index or the closed flag. Callers that
     * need a typed value read it with getObject or getString and convert it themselves.
     */
    @Override
    public boolean getBoolean(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public byte getByte(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public short getShort(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public int getInt(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public long getLong(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public float getFloat(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public double getDouble(int p0) throws SQLException {
        throw unsupported();
    }

    /**
     * Both BigDecimal getters throw, with a scale here and without one below; getObject returns
     * whatever object the row holds.
     */
    @Override
    public BigDecimal getBigDecimal(int p0, int p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public byte[] getBytes(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public Date getDate(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public Time getTime(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public Timestamp getTimestamp(int p0) throws SQLException {
        throw unsupported();
    }

    /**
     * The byte and character stream getters throw as well; no column is ever exposed as a stream.
     */
    @Override
    public InputStream getAsciiStream(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public InputStream getUnicodeStream(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public InputStream getBinaryStream(int p0) throws SQLException {
        throw unsupported();
    }

    /**
     * The label versions throw before findColumn is reached, so an unknown label gives
     * SQLFeatureNotSupportedException here rather than 42703.
     */
    @Override
    public boolean getBoolean(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public byte getByte(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public short getShort(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public int getInt(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public long getLong(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public float getFloat(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public double getDouble(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public BigDecimal getBigDecimal(String p0, int p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public byte[] getBytes(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public Date getDate(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public Time getTime(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public Timestamp getTimestamp(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public InputStream getAsciiStream(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public InputStream getUnicodeStream(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public InputStream getBinaryStream(String p0) throws SQLException {
        throw unsupported();
    }

    /**
     * No cursor name is known to this class, so the call throws.
     */
    @Override
    public String getCursorName() throws SQLException {
        throw unsupported();
    }

    /**
     * Character streams are not offered for either index or label; getString returns the full text
     * instead.
     */
    @Override
    public Reader getCharacterStream(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public Reader getCharacterStream(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public BigDecimal getBigDecimal(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public BigDecimal getBigDecimal(String p0) throws SQLException {
        throw unsupported();
    }

    /**
     * The position queries throw because this class keeps no row counter or first and last markers
     * of its own.
     */
    @Override
    public boolean isBeforeFirst() throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean isFirst() throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean isLast() throws SQLException {
        throw unsupported();
    }

    /**
     * Every repositioning method throws, so next is the only way to move through the result.
     */
    @Override
    public void beforeFirst() throws SQLException {
        throw unsupported();
    }

    @Override
    public void afterLast() throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean first() throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean last() throws SQLException {
        throw unsupported();
    }

    @Override
    public int getRow() throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean absolute(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean relative(int p0) throws SQLException {
        throw unsupported();
    }

    /**
     * Backward movement is not possible, since rows arrive forward only from the cursor's batches.
     */
    @Override
    public boolean previous() throws SQLException {
        throw unsupported();
    }

    /**
     * The fetch direction and size setters throw rather than ignore the hint, so a caller that
     * sets either must expect SQLFeatureNotSupportedException.
     */
    @Override
    public void setFetchDirection(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public int getFetchDirection() throws SQLException {
        throw unsupported();
    }

    @Override
    public void setFetchSize(int p0) throws SQLException {
        throw unsupported();
    }

    /**
     * The fetch size cannot be read back either; batch sizes are decided outside this class.
     */
    @Override
    public int getFetchSize() throws SQLException {
        throw unsupported();
    }

    /**
     * getType and getConcurrency throw, even though reading here is forward-only and read-only, so
     * tools cannot learn either fact from these calls.
     */
    @Override
    public int getType() throws SQLException {
        throw unsupported();
    }

    @Override
    public int getConcurrency() throws SQLException {
        throw unsupported();
    }

    /**
     * The row state queries throw because rows are never changed through this class.
     */
    @Override
    public boolean rowUpdated() throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean rowInserted() throws SQLException {
        throw unsupported();
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        throw unsupported();
    }

    /**
     * Every update method throws, by index here and by label below. Values come only from the
     * server's batches.
     */
    @Override
    public void updateNull(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBoolean(int p0, boolean p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateByte(int p0, byte p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateShort(int p0, short p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateInt(int p0, int p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateLong(int p0, long p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateFloat(int p0, float p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateDouble(int p0, double p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBigDecimal(int p0, BigDecimal p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateString(int p0, String p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBytes(int p0, byte[] p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateDate(int p0, Date p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateTime(int p0, Time p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateTimestamp(int p0, Timestamp p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateAsciiStream(int p0, InputStream p1, int p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBinaryStream(int p0, InputStream p1, int p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateCharacterStream(int p0, Reader p1, int p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateObject(int p0, Object p1, int p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateObject(int p0, Object p1) throws SQLException {
        throw unsupported();
    }

    /**
     * The label-based updates throw as well, without resolving the label first.
     */
    @Override
    public void updateNull(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBoolean(String p0, boolean p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateByte(String p0, byte p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateShort(String p0, short p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateInt(String p0, int p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateLong(String p0, long p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateFloat(String p0, float p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateDouble(String p0, double p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBigDecimal(String p0, BigDecimal p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateString(String p0, String p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBytes(String p0, byte[] p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateDate(String p0, Date p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateTime(String p0, Time p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateTimestamp(String p0, Timestamp p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateAsciiStream(String p0, InputStream p1, int p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBinaryStream(String p0, InputStream p1, int p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateCharacterStream(String p0, Reader p1, int p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateObject(String p0, Object p1, int p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateObject(String p0, Object p1) throws SQLException {
        throw unsupported();
    }

    /**
     * Insert, update, delete, refresh and cancel of rows all throw; the result set holds no
     * editable row.
     */
    @Override
    public void insertRow() throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateRow() throws SQLException {
        throw unsupported();
    }

    @Override
    public void deleteRow() throws SQLException {
        throw unsupported();
    }

    @Override
    public void refreshRow() throws SQLException {
        throw unsupported();
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        throw unsupported();
    }

    /**
     * The insert-row positioning methods throw, since no insert row exists.
     */
    @Override
    public void moveToInsertRow() throws SQLException {
        throw unsupported();
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        throw unsupported();
    }

    /**
     * No Statement is passed to or kept by this class, so it cannot be returned.
     */
    @Override
    public Statement getStatement() throws SQLException {
        throw unsupported();
    }

    /**
     * The type-map variant of getObject throws; only the plain getObject(int) and
     * getObject(String) return values.
     */
    @Override
    public Object getObject(int p0, Map<String, Class<?>> p1) throws SQLException {
        throw unsupported();
    }

    /**
     * Ref, Blob, Clob and Array getters throw, by index and by label.
     */
    @Override
    public Ref getRef(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public Blob getBlob(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public Clob getClob(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public Array getArray(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public Object getObject(String p0, Map<String, Class<?>> p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public Ref getRef(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public Blob getBlob(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public Clob getClob(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public Array getArray(String p0) throws SQLException {
        throw unsupported();
    }

    /**
     * The Calendar-taking date, time and timestamp getters throw, just like their plain forms.
     */
    @Override
    public Date getDate(int p0, Calendar p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public Date getDate(String p0, Calendar p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public Time getTime(int p0, Calendar p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public Time getTime(String p0, Calendar p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public Timestamp getTimestamp(int p0, Calendar p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public Timestamp getTimestamp(String p0, Calendar p1) throws SQLException {
        throw unsupported();
    }

    /**
     * URL getters throw; a URL column reads as whatever getObject returns.
     */
    @Override
    public URL getURL(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public URL getURL(String p0) throws SQLException {
        throw unsupported();
    }

    /**
     * Updates of Ref, Blob, Clob and Array values throw, like every other update.
     */
    @Override
    public void updateRef(int p0, Ref p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateRef(String p0, Ref p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBlob(int p0, Blob p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBlob(String p0, Blob p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateClob(int p0, Clob p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateClob(String p0, Clob p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateArray(int p0, Array p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateArray(String p0, Array p1) throws SQLException {
        throw unsupported();
    }

    /**
     * Row ids are not offered, by index or by label.
     */
    @Override
    public RowId getRowId(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public RowId getRowId(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateRowId(int p0, RowId p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateRowId(String p0, RowId p1) throws SQLException {
        throw unsupported();
    }

    /**
     * Holdability cannot be queried and throws.
     */
    @Override
    public int getHoldability() throws SQLException {
        throw unsupported();
    }

    /**
     * The national-character updates throw, like the other updates.
     */
    @Override
    public void updateNString(int p0, String p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNString(String p0, String p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNClob(int p0, NClob p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNClob(String p0, NClob p1) throws SQLException {
        throw unsupported();
    }

    /**
     * NClob getters throw.
     */
    @Override
    public NClob getNClob(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public NClob getNClob(String p0) throws SQLException {
        throw unsupported();
    }

    /**
     * SQLXML reads and writes throw.
     */
    @Override
    public SQLXML getSQLXML(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public SQLXML getSQLXML(String p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateSQLXML(int p0, SQLXML p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateSQLXML(String p0, SQLXML p1) throws SQLException {
        throw unsupported();
    }

    /**
     * getNString throws even though getString works; getString is the call for character data.
     */
    @Override
    public String getNString(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public String getNString(String p0) throws SQLException {
        throw unsupported();
    }

    /**
     * National character streams throw for both index and label.
     */
    @Override
    public Reader getNCharacterStream(int p0) throws SQLException {
        throw unsupported();
    }

    @Override
    public Reader getNCharacterStream(String p0) throws SQLException {
        throw unsupported();
    }

    /**
     * The stream updates with a long length throw, like the int-length forms above.
     */
    @Override
    public void updateNCharacterStream(int p0, Reader p1, long p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNCharacterStream(String p0, Reader p1, long p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateAsciiStream(int p0, InputStream p1, long p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBinaryStream(int p0, InputStream p1, long p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateCharacterStream(int p0, Reader p1, long p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateAsciiStream(String p0, InputStream p1, long p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBinaryStream(String p0, InputStream p1, long p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateCharacterStream(String p0, Reader p1, long p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBlob(int p0, InputStream p1, long p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBlob(String p0, InputStream p1, long p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateClob(int p0, Reader p1, long p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateClob(String p0, Reader p1, long p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNClob(int p0, Reader p1, long p2) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNClob(String p0, Reader p1, long p2) throws SQLException {
        throw unsupported();
    }

    /**
     * The stream updates without any length throw as well.
     */
    @Override
    public void updateNCharacterStream(int p0, Reader p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNCharacterStream(String p0, Reader p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateAsciiStream(int p0, InputStream p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBinaryStream(int p0, InputStream p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateCharacterStream(int p0, Reader p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateAsciiStream(String p0, InputStream p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBinaryStream(String p0, InputStream p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateCharacterStream(String p0, Reader p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBlob(int p0, InputStream p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateBlob(String p0, InputStream p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateClob(int p0, Reader p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateClob(String p0, Reader p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNClob(int p0, Reader p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public void updateNClob(String p0, Reader p1) throws SQLException {
        throw unsupported();
    }

    /**
     * The Class-typed getObject variants throw too. getObject(int) and getObject(String) are the
     * only object reads that return data.
     */
    @Override
    public <T> T getObject(int p0, Class<T> p1) throws SQLException {
        throw unsupported();
    }

    @Override
    public <T> T getObject(String p0, Class<T> p1) throws SQLException {
        throw unsupported();
    }
}
