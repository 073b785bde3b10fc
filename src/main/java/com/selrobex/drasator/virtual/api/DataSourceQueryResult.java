package com.selrobex.drasator.virtual.api;

import com.selrobex.drasator.DrasatorException;

import java.util.HashMap;
import java.util.Map;

/**
 * Rows and columns are sparse maps keyed by the index the caller supplies. Indexes need not be
 * contiguous or zero-based, and the counts are numbers of distinct keys, not the highest index.
 */
public class DataSourceQueryResult {

    /**
     * column index -> column info
     */
    private Map<Integer, DataSourceColumn> mColumns;

    /**
     * row index -> ( column index -> value )
     */
    private Map<Integer, Map<Integer, Object>> mRows;

    public DataSourceQueryResult() {
        this.mColumns = new HashMap<>();
        this.mRows = new HashMap<>();
    }
    /**
     * Adds information about a column from the given datasource.
     */
    public void addColumn(int theOrder, String theName, String theType, int theSize) {
        DataSourceColumn aColumn = new DataSourceColumn(theName, theType, theSize);
        // Re-adding the same position replaces the earlier column.
        mColumns.put(theOrder, aColumn);
    }

    /**
     *
     * @return the number of columns in the table.
     */
    public int getColumnCount() {
        return mColumns.size();
    }

    /**
     *
     * @return the number of rows in the table.
     */
    public int getRowCount() {
        return mRows.size();
    }

    /**
     * Retrieves the name of the column at the given position.
     *
     * @return The column name.
     */
    public String getColumnName(int theOrder) {
        if (!mColumns.containsKey(theOrder)) {
            throw new DrasatorException("Datasource column not found at position " + theOrder);
        }
        return mColumns.get(theOrder).mName;
    }

    /**
     * Retrieves the type of the column at the given position.
     * The type is returned as a string.
     *
     * @return The column type.
     */
    public String getColumnType(int theOrder) {
        if (!mColumns.containsKey(theOrder)) {
            throw new DrasatorException("Datasource column not found at position " + theOrder);
        }
        return mColumns.get(theOrder).mType;
    }


    /**
     * Retrieves the size of the column at the given position.
     *
     * @return The column size.
     */
    public int getColumnSize(int theOrder) {
        if (!mColumns.containsKey(theOrder)) {
            throw new DrasatorException("Datasource column not found at position " + theOrder);
        }
        return mColumns.get(theOrder).mSize;
    }

    /**
     * Adds the value of a column to the given row.
     * If the row already exists, it is reused, otherwise it is created.
     *
     * @param theRowOrder the row order.
     * @param theColumnIndex the column index.
     * @param theValue the column value. Preferably, this corresponds to the column type.
     */
    public void addValue(int theRowOrder, int theColumnIndex, Object theValue) {
        // The first value written to a cell wins. Later writes to the same row and column are
        // silently ignored, not overwritten.
        if (!mRows.containsKey(theRowOrder)) {
            Map<Integer, Object> colMap = new HashMap<>();
            colMap.put(theColumnIndex, theValue);
            mRows.put(theRowOrder, colMap);
        } else if (!mRows.get(theRowOrder).containsKey(theColumnIndex)) {
            mRows.get(theRowOrder).put(theColumnIndex, theValue);
        }
    }

    /**
     * Retrieves the value from a cell in the table at the given row and column
     *
     * @param theRowOrder the row order.
     * @param theColumnIndex the column index.
     * @return the value found in the cell.
     * @throws RuntimeException if no row or column are found at the given indexes.
     */
    public Object getValue(int theRowOrder, int theColumnIndex) {
        if (!mRows.containsKey(theRowOrder)) {
            throw new DrasatorException("Datasource row not found at position " + theRowOrder);
        }
        // The column is checked against the declared columns, not the row. A declared column that
        // was never set in this row returns null.
        if (!mColumns.containsKey(theColumnIndex)) {
            throw new DrasatorException("Datasource column not found at position " + theColumnIndex);
        }
        return mRows.get(theRowOrder).get(theColumnIndex);
    }

    private static class DataSourceColumn {
        private String mName;
        private String mType;
        private int mSize;

        public DataSourceColumn(String theName, String theType, int theSize) {
            this.mName = theName;
            this.mType = theType;
            this.mSize = theSize;
        }

    }
}
