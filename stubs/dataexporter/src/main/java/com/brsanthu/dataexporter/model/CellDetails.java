package com.brsanthu.dataexporter.model;

/**
 * A cell being written: its row, its column, its value and the height (in lines) of its row.
 */
public class CellDetails {

    private RowDetails mRowDetails;

    private int mColumnIndex = -1;

    private Column mColumn;

    private Object mCellValue;

    private int mRowHeight = 1;

    public CellDetails() {
    }

    public CellDetails(final RowDetails theRowDetails, final int theColumnIndex) {
        mRowDetails = theRowDetails;
        mColumnIndex = theColumnIndex;
        if (theRowDetails != null && theRowDetails.getTable() != null) {
            mColumn = theRowDetails.getTable().getColumns().get(theColumnIndex);
        }
    }

    public RowDetails getRowDetails() {
        return mRowDetails;
    }

    public int getColumnIndex() {
        return mColumnIndex;
    }

    public Column getColumn() {
        return mColumn;
    }

    public void setColumn(final Column theColumn) {
        mColumn = theColumn;
    }

    public Object getCellValue() {
        return mCellValue;
    }

    public void setCellValue(final Object theCellValue) {
        mCellValue = theCellValue;
    }

    public int getRowHeight() {
        return mRowHeight;
    }

    public void setRowHeight(final int theRowHeight) {
        mRowHeight = theRowHeight;
    }
}
