/*
 * Reads Quad records through a native reader handle, with each 32-byte slot holding x, y, z and
 * context, ordered by the given TernaryOrder's comparator. create() chooses between two decoders.
 * The flyweight decoder overwrites and returns one reused mutable quad on every call. The
 * immutable decoder allocates a new Quad per record. A reset positions the reader at the optional
 * start quad or at the first record, and seekTo() positions it by all four components.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;

import java.util.Comparator;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * A {@link NativeReader} implementation.
 */
public abstract class DirectTernaryReader extends NativeReader<Quad> {

    private final Quad mStart;
    private final TernaryOrder order;

    /**
     * Mutable quad backed by a four-long array that readLong fills directly. copy() returns an
     * independent Quad with the current values.
     */
    private static final class MyQuad extends Quads.AbstractQuadImpl {
        final long[] mArray = new long[4];

        @Override
        public Quad copy() {
            return Quads.create(getX(), getY(), getZ(), getContext());
        }

        @Override
        public long getX() {
            return mArray[0];
        }

        @Override
        public long getY() {
            return mArray[1];
        }

        @Override
        public long getZ() {
            return mArray[2];
        }

        @Override
        public long getContext() {
            return mArray[3];
        }
    }

    private static final class FlyweightReader extends DirectTernaryReader {

        /**
         * The same object is returned for every record, and its contents change on the next
         * decode. Callers that keep a record must call copy().
         */
        private final MyQuad mFlyweight = new MyQuad();

        private FlyweightReader(Quad start,
                                long theNativeAddress,
                                NativeReaderOptions readerOptions,
                                TernaryOrder theOrder,
                                CancelCheck check) {
            super(start, theNativeAddress, readerOptions, theOrder, check);
        }

        @Override
        protected Quad decodeNext() {
            // Fills the flyweight's array in place with x, y, z and context, allocating nothing
            // per record.
            mPtr.readLong(mFlyweight.mArray);
            return mFlyweight;
        }
    }

    private static final class ImmutableReader extends DirectTernaryReader {

        private ImmutableReader(Quad start,
                                long theNativeAddress,
                                NativeReaderOptions readerOptions,
                                TernaryOrder theOrder,
                                CancelCheck check) {
            super(start, theNativeAddress, readerOptions, theOrder, check);
        }

        @Override
        protected Quad decodeNext() {
            // A new array and a new Quad for each record, so returned values stay valid after
            // further reads.
            long[] quad = new long[4];
            mPtr.readLong(quad);
            return Quads.create(quad[0], quad[1], quad[2], quad[3]);
        }
    }

    /**
     * When reuseReturnValue() is true the caller gets the allocation-free flyweight reader;
     * otherwise it gets the one that returns independent quads.
     */
    static NativeReader<Quad> create(Quad start,
                                     long theNativeAddress,
                                     NativeReaderOptions readerOptions,
                                     TernaryOrder theOrder,
                                     CancelCheck check) {
        if (readerOptions.reuseReturnValue()) {
            return new FlyweightReader(start, theNativeAddress, readerOptions, theOrder, check);
        } else {
            return new ImmutableReader(start, theNativeAddress, readerOptions, theOrder, check);
        }
    }

    /**
     * Because the constructor is private, the two nested readers are the only subclasses.
     */
    private DirectTernaryReader(Quad start,
                                long theNativeAddress,
                                NativeReaderOptions readerOptions,
                                TernaryOrder theOrder,
                                CancelCheck check) {
        super(theNativeAddress, readerOptions, check);
        mStart = start;
        order = theOrder;
    }

    @Override
    protected final int elementSize() {
        // Four 8-byte longs per record: x, y, z, context.
        return 32;
    }

    @Override
    protected final int compare(Quad theElement, Quad theN) {
        return order.comparator().compare(theElement, theN);
    }

    @Override
    protected final void resetInternal() {
        // Throws IllegalStateException if the reader has already been disposed.
        Preconditions.checkState(isValid(), "Is not a valid reader");

        // A null start means iteration begins at the first record.
        if (mStart != null) {
            resetTo(nativeAddress, mStart.getX(), mStart.getY(), mStart.getZ(), mStart.getContext());
        } else {
            resetToFirst(nativeAddress);
        }
    }

    @Override
    protected final void seekTo(Quad theElement) {
        long ctx = theElement.getContext();

        seekTo(nativeAddress, theElement.getX(), theElement.getY(), theElement.getZ(), ctx);
    }

    @Override
    public final Comparator<Quad> comparator() {
        return order.comparator();
    }

    @Override
    protected native int readBlock(long theNativeAddress, long theBuffer, int theBlockSize);

    private native void resetTo(long theNativeAddress, long theX, long theY, long theZ, long theContext);

    private native void resetToFirst(long theNativeAddress);

    private native void seekTo(long theNativeAddress, long theX, long theY, long theZ, long theContext);
}
