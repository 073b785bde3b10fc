package com.brsanthu.dataexporter.model;

/**
 * A row being written: its table, its values and its index.
 */
public class RowDetails {

    private final Table mTable;

    private final Row mRow;

    private final int mRowIndex;

    public RowDetails(final Table theTable, final Row theRow, final int theRowIndex) {
        mTable = theTable;
        mRow = theRow;
        mRowIndex = theRowIndex;
    }

    public Table getTable() {
        return mTable;
    }

    public Row getRow() {
        return mRow;
    }

    public int getRowIndex() {
        return mRowIndex;
    }
}
