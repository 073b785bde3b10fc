package com.drasator.starrocks.index;

import com.selrobex.common.nio.ByteBuffers;
import com.selrobex.drasator.index.MutableQuad;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.drasator.starrocks.ThreadUnsafeNativeObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reader for a dump of the ternary index: each row holds a quad and its raw lineage bytes.
 */
public final class NativeTernaryIndexDumpReader extends ThreadUnsafeNativeObject implements Iterator<NativeTernaryIndexDumpReader.TernaryRow> {

    private final Quad start, end;
    private final TernaryOrder order;
    private final NativeReaderOptions readerOptions;

    private final int prefetchSize;

    /**
     * invalid ptr by default
     */
    private ByteBuffer ptr;

    /**
     * next() returns this same row each time. Its quad and lineage are overwritten by the
     * following call, so callers must copy what they keep.
     */
    public static final class TernaryRow {
        private final MutableQuad quad = Quads.mutable(0, 0, 0, -1L);
        /**
         * reference to raw lineage memory
         */
        private ByteBuffer lineage;

        public Quad getQuad() {
            return quad;
        }

        public ByteBuffer getLineage() {
            return lineage;
        }
    }

    /**
     * destination row
     * <p>Reuse this as much as possible to avoid spiking the gc</p>
     */
    private final TernaryRow destRow = new TernaryRow();

    NativeTernaryIndexDumpReader(@Nullable Quad start, @Nullable Quad end, long theNativeAddress, NativeReaderOptions readerOptions, @Nonnull TernaryOrder order) {
        super(theNativeAddress);
        // buffer size rounded down to a power of two, divided by the 32 byte quad size
        prefetchSize = (int) Math.min(Integer.MAX_VALUE, sizeInElements(Long.highestOneBit(readerOptions.getJNIBufferSize())));
        this.start = start;
        this.end = end;
        this.order = order;
        this.readerOptions = readerOptions;
    }

    @Override
    protected void disposeInternal(long nativeAddress) {
        // This also disposes the options passed in at construction.
        readerOptions.dispose();
        if (ptr != null) {
            // The direct buffer is freed explicitly here rather than left to the garbage
            // collector.
            ByteBuffers.freeDirectByteBuffer(ptr);
        }
        nativeDispose(nativeAddress);
    }


    @Override
    public boolean hasNext() {
        assert isValid();
        // If there are no buffered entries, prefetch.
        if(!dataAvailable()) {
            prefetchData();
        }
        // advance the buffer past the previous row's lineage
        if (ptr.hasRemaining() && destRow.lineage != null) {
            // The previous row's lineage bytes are skipped lazily, here and not in next(), so
            // getLineage() stays readable until the following hasNext(). Clearing it makes
            // repeated hasNext() calls skip only once.
            ptr.position(ptr.position() + destRow.lineage.limit());
            destRow.lineage = null; // the previous lineage was skipped
            // If the skip reached the end of the block, refill before answering.
            if (!ptr.hasRemaining()) {
                prefetchData();
            }
        }
        // An empty buffer after a refill means the dump is exhausted.
        return ptr.hasRemaining();
    }

    @Override
    public TernaryRow next() {
        // next() goes through hasNext(), so it also performs the pending lineage skip and any
        // refill.
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        decodeNext(destRow);
        return destRow;
    }

    private boolean dataAvailable() {
        return ptr != null && ptr.hasRemaining();
    }

    private void prefetchData() {
        ptr = prefetchData(prefetchSize, ptr);
    }

    private ByteBuffer prefetchData(int maxEntries, ByteBuffer oldPtr) {
        final int estCapacity = sizeInBytes(maxEntries);
        // The buffer only ever grows; it is never shrunk. Capacity is 52 bytes per row, e.g. 128
        // entries need 6656 bytes. Native byte order lets getLong and getInt read the values as
        // written natively.
        if (oldPtr == null || oldPtr.capacity() < estCapacity) {
            // need to increase buffer capacity
            oldPtr = ByteBuffer.allocateDirect(estCapacity)
                    .order(ByteOrder.nativeOrder());
        }
        // reset the read index
        oldPtr.position(0);
        // read it in natively
        final int bytesRead = readBlock(nativeAddress, maxEntries, oldPtr);
        // trim the limit
        oldPtr.limit(bytesRead);
        return oldPtr;
    }

    private int sizeInBytes(int numEntries) {
        return numEntries * (32 + 20); // 52 bytes per row
    }

    private long sizeInElements(long sizeInBytes) {
        return sizeInBytes / (32); // 4 longs per quad
    }

    private void decodeNext(TernaryRow destination) {
        destination.quad.setX(ptr.getLong());
        destination.quad.setY(ptr.getLong());
        destination.quad.setZ(ptr.getLong());
        destination.quad.setContext(ptr.getLong());
        // slice() starts right after the length field and shares memory with the buffer, so the
        // lineage view is overwritten by the next refill.
        final int lineageSize = ptr.getInt(); // 4 bytes
        // the lineage is skipped in the next hasNext()
        destination.lineage = ptr.slice().limit(lineageSize);
    }


    private native void nativeDispose(long nativeAddress);

    private native int readBlock(long nativeAddress, int maxEntries, ByteBuffer buffer);
}
