package com.selrobex.drasator.virtual.vega;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.virtual.RelResult;

import java.sql.Date;
import java.sql.Timestamp;

/**
 * A wrapper for rel results that correspond to Java Array of Object values
 */
public class ObjectArrayQueryResult implements RelResult {

    private final CloseableIterator<Object[]> mIterator;

    private Object[] mCurrent;

    private int rowNum = 0;

    public static final int MAX_RESULTS = Integer.MAX_VALUE;

    /**
     * Create a new result over the given rows
     *
     * @param iterator the rows
     */
    public ObjectArrayQueryResult(CloseableIterator<Object[]> iterator) {
        mIterator = iterator;
    }

    /**
     * Returns true if there are more rows and the row count has not reached {@link #MAX_RESULTS}.
     */
    public boolean hasNext() {
        // MAX_RESULTS is Integer.MAX_VALUE, so rowNum stops here before it could overflow.
        if (rowNum >= MAX_RESULTS) {
            return false;
        }
        return mIterator.hasNext();
    }

    /**
     * Moves to the next row, if there is one.
     */
    @Override
    public boolean next() {
        if (!hasNext()) {
            return false;
        }
        if (mIterator.hasNext()) {
            mCurrent = mIterator.next();
            rowNum++;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void close() throws Exception {
        mIterator.close();
    }

    protected Object getField(int col) {
        // Columns are 1-based, so col 0 fails with an index error. The assert only runs with
        // assertions enabled, and mCurrent is null until the first next().
        assert col - 1 < mCurrent.length;
        return mCurrent[col - 1];
    }

    @Override
    public String getString(int col) {
        Object o = getField(col);
        return o == null ? null : o.toString();
    }

    @Override
    public Boolean getBoolean(int col) {
        Object o = getField(col);
        // Only "true", in any case, gives TRUE; every other string gives FALSE.
        return o == null ? null : Boolean.valueOf(o.toString());
    }

    @Override
    public Timestamp getTimestamp(int col) {
        Object o = getField(col);
        // The text must be in yyyy-[m]m-[d]d hh:mm:ss[.f...] form, otherwise
        // IllegalArgumentException is thrown.
        return o == null ? null : Timestamp.valueOf(o.toString());
    }

    @Override
    public Date getDate(int col) {
        Object o = getField(col);
        // The text must be in yyyy-[m]m-[d]d form, otherwise IllegalArgumentException is thrown.
        return o == null ? null : Date.valueOf(o.toString());
    }

    @Override
    public int getRow() {
        // This is 0 before the first next(), then the 1-based number of the current row.
        return rowNum;
    }
}
