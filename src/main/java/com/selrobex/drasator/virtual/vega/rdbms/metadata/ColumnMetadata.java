package com.selrobex.drasator.virtual.vega.rdbms.metadata;

import java.util.Objects;

/**
 * A column of a table as the JDBC driver describes it (DatabaseMetaData.getColumns): its name,
 * its java.sql.Types code and the source's type name, its size and decimal digits, whether it
 * may hold NULL, and its 1-based position in the table.
 */
public class ColumnMetadata {

    private final String mColumnName;
    private final int mDataType;
    private final String mTypeString;
    private final int mColSize;
    private final int mDecimalDigits;
    private final boolean mNullability;
    private final int mOrdinalPosition;

    public ColumnMetadata(final String theColumnName, final int theDataType, final String theTypeString, final int theColSize,
                          final int theDecimalDigits, final boolean theNullability, final int theOrdinalPosition) {
        mColumnName = theColumnName;
        mDataType = theDataType;
        mTypeString = theTypeString;
        mColSize = theColSize;
        mDecimalDigits = theDecimalDigits;
        mNullability = theNullability;
        mOrdinalPosition = theOrdinalPosition;
    }

    public String getColumnName() {
        return mColumnName;
    }

    /**
     * @return the column's java.sql.Types code
     */
    public int getDataType() {
        return mDataType;
    }

    /**
     * @return the source's name of the column's type, or null
     */
    public String getTypeString() {
        return mTypeString;
    }

    public int getColSize() {
        return mColSize;
    }

    public int getDecimalDigits() {
        return mDecimalDigits;
    }

    /**
     * @return whether the column may hold NULL (a column of unknown nullability may)
     */
    public boolean getNullability() {
        return mNullability;
    }

    /**
     * @return the column's position in the table, starting at 1
     */
    public int getOrdinalPosition() {
        return mOrdinalPosition;
    }

    @Override
    public boolean equals(final Object theObj) {
        if (this == theObj) {
            return true;
        }
        if (!(theObj instanceof ColumnMetadata)) {
            return false;
        }
        final ColumnMetadata aOther = (ColumnMetadata) theObj;
        return mDataType == aOther.mDataType && mColSize == aOther.mColSize && mDecimalDigits == aOther.mDecimalDigits
               && mNullability == aOther.mNullability && mOrdinalPosition == aOther.mOrdinalPosition
               && Objects.equals(mColumnName, aOther.mColumnName) && Objects.equals(mTypeString, aOther.mTypeString);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mColumnName, mDataType, mTypeString, mColSize, mDecimalDigits, mNullability, mOrdinalPosition);
    }

    @Override
    public String toString() {
        return mColumnName + " " + mTypeString + "(" + mColSize + (mDecimalDigits > 0 ? "," + mDecimalDigits : "") + ")"
               + (mNullability ? "" : " NOT NULL") + " #" + mOrdinalPosition;
    }
}
