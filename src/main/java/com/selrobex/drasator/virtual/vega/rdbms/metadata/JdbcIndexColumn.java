package com.selrobex.drasator.virtual.vega.rdbms.metadata;

/**
 * One column of an index: the zero-based table column index, the column's position in the index,
 * and its cardinality.
 */
public class JdbcIndexColumn {
    private final int mColumnIdx;
    // ordinal position in index
    private final int mOrdinalPosition;
    // Number of unique values in the index. May be -1 when the cardinality is unknown for this column
    // Should we do this without magic value?
    private double mCardinality;

    public JdbcIndexColumn(int theColumn, double theCardinality, int theOrdinalPosition) {
        mCardinality = theCardinality;
        mColumnIdx = theColumn;
        mOrdinalPosition = theOrdinalPosition;
    }

    /**
     * 0-based column index
     * @return column index
     */
    public int getColumn() {
        return mColumnIdx;
    }

    public double getCardinality() {
        return mCardinality;
    }

    /**
     * This is the only mutable field. JdbcIndexBuilder.build sets it to -1 on every column but the
     * last.
     */
    public void setCardinality(double theCardinality) {
        mCardinality = theCardinality;
    }

    public int getOrdinalPosition() {
        return mOrdinalPosition;
    }
}
