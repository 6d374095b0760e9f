/*
 * Assembles an in-memory result set from metadata and rows. Metadata comes either as parallel
 * lists or as name-to-type and name-to-position maps. It is validated, its type names are
 * upper-cased, and it is wrapped in an XGResultSetMetaData that supplies each column's Java class.
 * addRow checks each row's length and converts values not already of their column's class, and
 * rows can also be copied from an XGResultSet.
 */
package com.dravator.procedures;

import com.dravator.jdbc.XGResultSet;
import com.dravator.jdbc.XGResultSetMetaData;

import java.lang.reflect.Constructor;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ResultSetBuilder {
    private Map<String, String> cols2Types;
    private Map<String, Integer> cols2Pos;
    private TreeMap<Integer, String> pos2Cols;
    private XGResultSetMetaData rsMeta;
    private TreeMap<Integer, String> pos2JavaTypes;
    private List<List<Object>> resultSet;
    private String databaseName;

    public ResultSetBuilder(String databaseName) {
        this.cols2Types = new HashMap<>();
        this.cols2Pos = new HashMap<>();
        this.pos2Cols = new TreeMap<>();
        this.pos2JavaTypes = new TreeMap<>();
        this.resultSet = new ArrayList<>();
        this.databaseName = databaseName;
    }
    /**
     * Builds both maps with the list index as the position. A repeated name keeps its last type
     * and index, so cols [a, b, a] give positions {a=2, b=1}, and the map overload rejects them
     * because position 0 is absent.
     */
    public void setResultSetMetadata(ArrayList<String> cols, ArrayList<String> types) throws Exception {
        if (cols.size() != types.size())
            throw new Exception("In the result set builder, the columns list and the types list must have the same size");
        HashMap<String, String> cols2Types = new HashMap<>();
        HashMap<String, Integer> cols2Pos = new HashMap<>();
        for (int i = 0; i < cols.size(); i++) {
            cols2Types.put(cols.get(i), types.get(i));
            cols2Pos.put(cols.get(i), i);
        }
        setResultSetMetadata(cols2Types, cols2Pos);
    }
    /**
     * Positions must be exactly 0 to n-1 for n columns, one per column. Two columns sharing a
     * position collapse into one entry in pos2Cols, and that also fails the contiguity check.
     */
    public void setResultSetMetadata(Map<String, String> cols2Types, Map<String, Integer> cols2Pos) throws Exception {
        if (cols2Types.isEmpty())
            throw new Exception("In the result set builder, the metadata cannot be empty");
        if (cols2Types.size() != cols2Pos.size())
            throw new Exception("In the result set builder, the result set type and position maps must have the same size");

        for (String col : cols2Types.keySet()) {
            if (!cols2Pos.containsKey(col))
                throw new Exception("In the result set builder, the column " + col + " has a data type but no position");
        }

        // Type names are normalized to upper case
        HashMap<String, String> upperCaseCols2Types = new HashMap<>();
        for (Map.Entry<String, String> entry : cols2Types.entrySet())
            upperCaseCols2Types.put(entry.getKey(), entry.getValue().toUpperCase());
        this.cols2Types = upperCaseCols2Types;
        this.cols2Pos = cols2Pos;
        this.pos2Cols = new TreeMap<>();
        for (Map.Entry<String, Integer> entry : cols2Pos.entrySet())
            pos2Cols.put(entry.getValue(), entry.getKey());
        for (int i = 0; i < this.cols2Types.size(); i++)
            if (!pos2Cols.containsKey(i))
                throw new Exception("In the result set builder, positions are either not contiguous or do not start at zero");
        rsMeta = new XGResultSetMetaData(this.cols2Pos, this.pos2Cols, this.cols2Types, databaseName);

        this.pos2JavaTypes = new TreeMap<>();

        // rsMeta numbers columns from 1, so column i is stored at key i - 1.
        for (int i = 1; i <= this.cols2Types.size(); i++)
            this.pos2JavaTypes.put(i - 1, rsMeta.getColumnClassName(i));
    }
    public ArrayList<String> getColsInOrder() {
        ArrayList<String> retval = new ArrayList();
        for (String col : pos2Cols.values())
            retval.add(col);
        return retval;
    }
    public ArrayList<String> getTypesInOrder() {
        ArrayList<String> retval = new ArrayList<>();
        for (String col : pos2Cols.values())
            retval.add(cols2Types.get(col));
        return retval;
    }
    private static boolean isInstance(Object object, Class<?> type) {
        return type.isInstance(object);
    }
    /**
     * Before any metadata is set, pos2JavaTypes is empty, so only an empty row is accepted. The
     * caller's list is changed in place and kept by reference, so it must support set.
     */
    public void addRow(List<Object> row) throws Exception {
        if (row.size() != pos2JavaTypes.size())
            throw new Exception("In the result set builder, an added row was the wrong size");
        int i = 0;
        Class<?> nullClazz = RSBuilderNull.class;
        for (String javaType : pos2JavaTypes.values()) {
            Class<?> clazz = Class.forName(javaType);
            // A value already of the column class, or an RSBuilderNull marker, is kept. Anything
            // else goes to a public constructor of the column class that takes the value's exact
            // runtime class: the String "5" in a java.lang.Long column becomes new Long("5"),
            // while an Integer there throws NoSuchMethodException.
            if (!(isInstance(row.get(i), clazz) || isInstance(row.get(i), nullClazz))) {
                Constructor<?> cons = clazz.getConstructor(row.get(i).getClass());
                row.set(i, cons.newInstance(row.get(i)));
            }
            i++;
        }
        resultSet.add(row);
    }
    /**
     * Casts to XGResultSet, so any other ResultSet type throws ClassCastException. Metadata is
     * replaced from the source before its remaining rows are copied.
     */
    public void fromExistingResultSet(ResultSet rs) throws Exception {
        XGResultSet xgrs = (XGResultSet) rs;
        XGResultSetMetaData xgmd = xgrs.getMetaData();
        this.setResultSetMetadata(xgmd.getCols2Types(), xgmd.getCols2Pos());
        while(xgrs.next())
            addRow(xgrs.getEntireRow());
    }
    public void appendExistingResultSet(ResultSet rs) throws SQLException, Exception {
        XGResultSet xgrs = (XGResultSet) rs;
        while(xgrs.next())
            addRow(xgrs.getEntireRow());
    }
    public int numRows() {
        return resultSet.size();
    }
    /**
     * Returns the stored row itself; an index outside 0 to numRows() - 1 throws
     * IndexOutOfBoundsException.
     */
    public List<Object> getRow(int index) {
        return resultSet.get(index);
    }
}
