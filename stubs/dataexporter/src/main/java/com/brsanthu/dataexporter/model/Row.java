package com.brsanthu.dataexporter.model;

import java.util.Arrays;

/**
 * The values of one row, one for each column of its table.
 */
public class Row {

    private final Object[] mCellValues;

    public Row(final Object... theCellValues) {
        mCellValues = Arrays.copyOf(theCellValues, theCellValues.length);
    }

    /**
     * Returns the value of the row in the column of the cell, {@code null} if the row has none.
     */
    public Object getCellValue(final CellDetails theCellDetails) {
        final int aIndex = theCellDetails.getColumnIndex();
        return aIndex >= 0 && aIndex < mCellValues.length ? mCellValues[aIndex] : null;
    }

    public Object[] getCellValues() {
        return mCellValues.clone();
    }
}
