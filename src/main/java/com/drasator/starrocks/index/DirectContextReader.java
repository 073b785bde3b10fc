/*
 * Reads ContextCount records through a native reader handle, decoding two longs per 16-byte slot
 * into a new ContextCount. A reset positions the reader at the optional start context or at the
 * first record, and seekTo() positions it by context alone.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.ContextCount;
import com.selrobex.drasator.index.ContextCounts;

import java.util.Comparator;

import shadow.com.google.common.google.common.primitives.Longs;

public class DirectContextReader extends NativeReader<ContextCount> {

    private final ContextCount mStart;

    DirectContextReader(long theReaderHandle,
                        ContextCount theStart,
                        NativeReaderOptions nro,
                        CancelCheck check) {
        super(theReaderHandle, nro, check);
        mStart = theStart;
    }

    @Override
    protected int elementSize() {
        // Two 8-byte longs per record.
        return 16;
    }

    @Override
    protected ContextCount decodeNext() {
        long ctx = mPtr.readLong();
        long count = mPtr.readLong();
        // The slot holds context then count, while ContextCounts.create takes count first, hence
        // the swapped arguments.
        return ContextCounts.create(count, ctx);
    }

    @Override
    protected int compare(ContextCount theElement, ContextCount theN) {
        // Uses the element's own compareTo, not the context-only comparator returned by
        // comparator().
        return theElement.compareTo(theN);
    }

    @Override
    protected void resetInternal() {
        if (mStart != null) {
            resetTo(nativeAddress, mStart.getContext());
        } else {
            resetToFirst(nativeAddress);
        }
    }

    @Override
    protected void seekTo(ContextCount theElement) {
        // The check runs only when JVM assertions are enabled.
        assert isValid() : "Cannot seek on a disposed reader!";
        seekTo(nativeAddress, theElement.getContext());
    }

    /**
     * Orders by context only, so two records with the same context and different counts compare as
     * equal.
     */
    private static final Comparator<ContextCount> INSTANCE = (o1, o2) -> Longs.compare(o1.getContext(), o2.getContext());

    @Override
    public Comparator<ContextCount> comparator() {
        return INSTANCE;
    }

    @Override
    protected native int readBlock(long theNativeAddress, long theBuffer, int theBlockSize);

    private native void resetTo(long theNativeAddress, long theContext);

    private native void resetToFirst(long theNativeAddress);

    private native void seekTo(long theNativeAddress, long theContext);
}
