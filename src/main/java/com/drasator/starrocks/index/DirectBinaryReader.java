/*
 * Reads BinaryCount records through a native reader handle. Each 32-byte slot of a block is
 * decoded into a new BinaryCount, and records are compared with the comparator of the given
 * BinaryOrder. A reset positions the reader at the optional start pair or at the first record, and
 * seekTo() jumps to any x, y and context.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryCounts;

import java.util.Comparator;

/**
 * A {@link NativeReader} implementation for BinaryIndex
 */
public class DirectBinaryReader extends NativeReader<BinaryCount> {

    private final BinaryCount mStart;
    private final BinaryOrder mOrder;

    DirectBinaryReader(long theReaderHandle,
                       BinaryOrder theOrder,
                       BinaryCount theStart,
                       NativeReaderOptions nro,
                       CancelCheck check) {
        super(theReaderHandle, nro, check);
        mStart = theStart;
        mOrder = theOrder;
    }

    @Override
    protected int elementSize() {
        // Four 8-byte longs per record.
        return 32;
    }

    @Override
    protected BinaryCount decodeNext() {
        long[] data = new long[4];
        mPtr.readLong(data);
        // BinaryCounts.create takes x, y, count and context in that order, so the slot layout is
        // x, y, context, count.
        return BinaryCounts.create(data[0], data[1], data[3], data[2]);
    }

    @Override
    protected int compare(BinaryCount theElement, BinaryCount theN) {
        return mOrder.comparator().compare(theElement, theN);
    }

    @Override
    protected void resetInternal() {
        // A null start means iteration begins at the first record.
        if (mStart != null) {
            resetTo(nativeAddress, mStart.getX(), mStart.getY(), mStart.getContext());
        } else {
            resetToFirst(nativeAddress);
        }
    }

    @Override
    protected void seekTo(BinaryCount theElement) {
        long ctxToUse = theElement.getContext();

        // The record's count is not passed; only x, y and context locate the position.
        seekTo(nativeAddress, theElement.getX(), theElement.getY(), ctxToUse);
    }

    @Override
    public Comparator<BinaryCount> comparator() {
        return mOrder.comparator();
    }

    @Override
    protected native int readBlock(long theNativeAddress, long theBuffer, int theBlockSize);

    private native void resetTo(long theNativeAddress, long theX, long theY, long theContext);

    private native void resetToFirst(long theNativeAddress);

    private native void seekTo(long theNativeAddress, long theX, long theY, long theContext);
}
