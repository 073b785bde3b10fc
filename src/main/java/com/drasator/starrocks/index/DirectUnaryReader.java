/*
 * Reads UnaryCount records through a native reader handle, decoding three longs per 24-byte slot
 * into a new UnaryCount. Records are ordered with the comparator of the given UnaryOrder. A reset
 * positions the reader at the optional start x and context or at the first record, and seekTo()
 * positions it by x and context.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;

import java.util.Comparator;

/**
 * A concrete class to read records for the Unary index.
 */
public class DirectUnaryReader extends NativeReader<UnaryCount> {

    private final UnaryCount mStart;
    private final UnaryOrder mOrder;

    DirectUnaryReader(long theReaderHandle,
                      UnaryOrder theOrder,
                      UnaryCount theStart,
                      NativeReaderOptions nro,
                      CancelCheck check) {
        super(theReaderHandle, nro, check);
        mStart = theStart;
        mOrder = theOrder;
    }

    @Override
    protected int elementSize() {
        // Three 8-byte longs per record.
        return 24;
    }

    @Override
    protected UnaryCount decodeNext() {
        long[] data = new long[3];
        mPtr.readLong(data);

        // The second and third longs of the slot are passed to UnaryCounts.create in swapped
        // order, third before second.
        return UnaryCounts.create(data[0], data[2], data[1]);
    }

    @Override
    protected int compare(UnaryCount theElement, UnaryCount theN) {
        return mOrder.comparator().compare(theElement, theN);
    }

    @Override
    protected void resetInternal() {
        // A null start means iteration begins at the first record. Otherwise only the start's x
        // and context are passed.
        if (mStart != null) {
            resetTo(nativeAddress, mStart.getX(), mStart.getContext());
        } else {
            resetToFirst(nativeAddress);
        }
    }

    @Override
    protected void seekTo(UnaryCount theElement) {
        long ctxToUse = theElement.getContext();

        long x = theElement.getX();
        // The element's count is not passed; x and context alone locate the position.
        seekTo(nativeAddress,x, ctxToUse);
    }

    @Override
    public Comparator<UnaryCount> comparator() {
        return mOrder.comparator();
    }

    @Override
    protected native int readBlock(long theNativeAddress, long theBuffer, int theBlockSize);

    private native void resetTo(long theNativeAddress, long theX, long theContext);

    private native void resetToFirst(long theNativeAddress);

    private native void seekTo(long theNativeAddress, long theX, long theContext);
}
