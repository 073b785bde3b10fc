package com.drasator.starrocks.index;

import com.drasator.starrocks.ThreadUnsafeNativeObject;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * A routine to vacuum {@link com.drasator.starrocks.index} present in the database.
 */

public class DirectCountVacuumer extends ThreadUnsafeNativeObject implements AutoCloseable {

    public DirectCountVacuumer(long theNativeAddress) {
        super(theNativeAddress);
    }

    /**
     * Vacuums the index.
     */
    void vacuum() {
        vacuumInternal(nativeAddress);
    }

    /**
     * Vacuums the next existing rows.
     *
     * @param numRows number of rows to vacuum.
     */
    void vacuumNext(long numRows) {
        // A negative count throws IllegalArgumentException. Zero returns without calling into
        // native code.
        Preconditions.checkArgument(numRows >= 0,
                                    "Cannot vacuum negative rows!");

        if (numRows == 0) {
            return;
        }
        vacuumInternal(nativeAddress, numRows);
    }

    /**
     * @return if the vacuumer has no more rows.
     */
    boolean isDone() {
        return !hasMoreRows(nativeAddress);
    }

    /**
     * Lets the vacuumer be used in try-with-resources.
     */
    @Override
    public void close() {
        dispose();
    }

    private native void vacuumInternal(long theNativeAddress);

    private native void vacuumInternal(long theNativeAddress, long numRows);

    @Override
    protected native void disposeInternal(long theNativeAddress);

    private native boolean hasMoreRows(long theNativeAddress);
}
