package com.drasator.starrocks.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.memory.util.Utilities;
import com.drasator.starrocks.ThreadUnsafeNativeObject;
import com.drasator.starrocks.io.NativeLongBuffer;

import java.util.NoSuchElementException;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Base implementation for readers of a native index. Entries are prefetched in blocks into a native buffer
 * whose size adapts to the observed pattern of sequential reads, seeks and resets.
 * <p><i>This class is unsafe in a multithreaded context</i></p>
 */
public abstract class NativeReader<T> extends ThreadUnsafeNativeObject implements SkippingIterator<T> {

    /**
     * the minimum avg seq read len needed to prefetch more than a single elem when there are many resets
     */
    private static final int PREFETCHING_LB = 25;

    /**
     * the native buffer backing storage
     */
    protected NativeLongBuffer mPtr;

    /**
     * the number of sequential reads since the last seek
     */
    private int seqReadsCounter = 0;

    /**
     * the number of seeks for index reading
     */
    private int seekCounter = 0;

    /**
     * the number of resets of the index reader
     */
    private int resetCounter = 0;

    /**
     * the current running avg of seq reads
     */
    private double avgSeqReadLen = 1.0d;

    /**
     * the #entries to prefetch
     */
    private int toPrefetch = 0;

    /**
     * the current run of num prefetched reads -- this should exactly be equal to {@link #prefetchedCount}
     * before a buffer is filled in and 0 after a buffer is filled. If it's not we definitely have a bug.
     */
    private int prefetchedReadCounter = 0;

    /**
     * the #entries that is prefetched (i.e., buf size) -- could be less than the requested number of entries
     * for e.g., close to end of a (sub-)range index
     */
    private int prefetchedCount = 0;

    /**
     * the reader options
     */
    private final NativeReaderOptions readerOptions;

    private final CancelCheck cancelCheck;

    /**
     * Disposing this reader also disposes theNativeReaderOptions, so the caller must not reuse
     * them after the reader is closed.
     */
    public NativeReader(long theNativeAddress, NativeReaderOptions theNativeReaderOptions, CancelCheck theCheck) {
        super(theNativeAddress);
        readerOptions = theNativeReaderOptions;
        cancelCheck = theCheck;
    }

    /**
     * Recomputes toPrefetch from the counters. The result is at least 1, and once the buffer
     * exists it never exceeds what the buffer can hold.
     */
    private void updatePrefetchBufSize() {
        if (seekCounter > 0) {
            // A running mean of run lengths per seek. For example, after 3 seeks with a mean of
            // 4.0 and a finished run of 10, the mean becomes (2 * 4.0 + 10) / 3 = 6.0.
            avgSeqReadLen = ((seekCounter - 1) * avgSeqReadLen + seqReadsCounter) / seekCounter;
            // few resets compared to seeks
            if ((resetCounter * 4) < seekCounter) {
                // This branch applies when resets are fewer than a quarter of the seeks, e.g. 2
                // resets against 9 seeks. A mean below 2 still fetches a single entry, and a mean
                // of 6.4 fetches 6.
                toPrefetch = (avgSeqReadLen < 2) ? 1 : (int) Math.round(avgSeqReadLen);
            } else { // lots of resets, prefetch more only for long sequential runs
                // For example, a mean of 20 fetches 1 and a mean of 30 fetches 30.
                toPrefetch = (avgSeqReadLen < PREFETCHING_LB) ? 1 : (int) Math.round(avgSeqReadLen);
            }
        } else {
            // no seeks yet, only sequential reads: prefetch 1.5 times the reads so far
            avgSeqReadLen = seqReadsCounter;
            // max keeps the count positive even with zero reads so far, because prefetchData(int)
            // asserts a positive count.
            toPrefetch = Math.max(1, (int) (1.5 * seqReadsCounter));
        }
        // Before the first fill there is no buffer, so no cap is applied here.
        if (mPtr != null) {
            toPrefetch = Math.min(sizeInElements(mPtr.maxCapacityBytes()), toPrefetch);
        }
    }

    /**
     * Called only when the buffered entries are used up or have been discarded.
     */
    private void prefetchData() {
        // reset counters -- in case we cannot fill this buffer completely
        prefetchedReadCounter = 0;
        // After a seek the size was already recomputed in seek(). It is recomputed here only once
        // the new run exceeds 2 reads, so a seek followed by one or two reads keeps the size
        // chosen at the seek.
        if ((seekCounter == 0) || (seqReadsCounter > 2)) {
            updatePrefetchBufSize();
        }
        // Cancellation is checked before every native fill, so a long scan can stop between
        // blocks.
        cancelCheck.check();
        prefetchData(toPrefetch);
    }

    @Override
    public final T next() {
        // next() never fills the buffer. Once the buffered entries are used up it throws until
        // hasNext() or skipTo() has refilled it.
        if (!prefetchedDataAvailable()) {
            throw new NoSuchElementException();
        }
        ++seqReadsCounter;
        ++prefetchedReadCounter;
        assert prefetchedReadCounter <= prefetchedCount;
        return decodeNext();
    }

    @Override
    public final boolean hasNext() {
        assert isValid();
        // If we have buffered entries, return true.
        if (prefetchedDataAvailable()) {
            return true;
        }
        // otherwise, try to prefetch
        prefetchData();
        // check again
        return prefetchedDataAvailable();
    }

    @Override
    public final void close() {
        dispose();
    }

    private boolean prefetchedDataAvailable() {
        return prefetchedReadCounter < prefetchedCount;
    }

    /**
     * Scans the buffered entries linearly. It leaves the buffer on the first entry not less than
     * target, with prefetchedReadCounter counting the entries skipped.
     */
    private void seekInPrefetchedData(T target) {
        do {
            mPtr.mark();
            T n = decodeNext();
            int lastCmp = compare(target, n);
            if (lastCmp <= 0) {
                // Step back so that the matching entry is the one returned by the next
                // decodeNext().
                mPtr.resetToMark();
                // and we're done
                return;
            }
            ++prefetchedReadCounter;
        } while (prefetchedDataAvailable());
    }


    /**
     * Positions the reader at the first entry not less than theElement. If the target is not
     * beyond the entry probed in the buffer, it is found locally and no counter changes. Otherwise
     * this counts a seek, discards the buffer and seeks natively.
     */
    public final void seek(T theElement) {
        assert isValid();
        if (prefetchedDataAvailable()) {
            // i.e. we have some data prefetched locally
            mPtr.mark();
            // advance the pointer to the last prefetched element -- but pay attention to our end boundary
            int elemSizeLong = elementSize();
            // The min keeps a whole element ahead of the probe. For example, with 32-byte entries
            // and 96 bytes remaining, the advance is at most 64 bytes.
            mPtr.advance(
                    Math.min(
                            mPtr.remaining() - elemSizeLong, elemSizeLong * (toPrefetch - prefetchedReadCounter - 1)
                    )
            );
            T last = decodeNext();
            int lastCmp = compare(theElement, last);
            if (lastCmp <= 0) {
                // then we can return without a native round trip
                mPtr.resetToMark();
                seekInPrefetchedData(theElement);
                return;
            }
        }
        // otherwise, we have to do a native round trip and
        // reset our index counter
        ++seekCounter;
        // This must run before seqReadsCounter is cleared, because the finished run length feeds
        // the running mean.
        updatePrefetchBufSize();
        seqReadsCounter = 0;
        // discard the prefetched data
        prefetchedReadCounter = prefetchedCount;
        seekTo(theElement);
    }

    @Override
    public final boolean skipTo(T theElement) {
        // A native seek leaves the buffer empty, so one fill is tried. false means there is no
        // entry at or after theElement.
        seek(theElement);
        if (prefetchedDataAvailable()) {
            return true;
        }
        // else we probably seek'd past the ranged subindex
        prefetchData();
        return prefetchedDataAvailable();
    }

    @Override
    public long estimatedSize() {
        // Always -1, because this reader offers no size estimate.
        return -1;
    }

    /**
     * Compare two elements
     *
     * @param theLeft  the left hand side
     * @param theRight the right hand side
     * @return result as seen from {@code Comparable#compareTo}, so
     * <code>theLeft <=> theRight</code>
     */
    protected abstract int compare(T theLeft, T theRight);

    /**
     * Reset the reader to the first index entry, discarding any prefetched data.
     */
    @Override
    public final void reset() {
        Preconditions.checkState(isValid(), "Reader is not valid, possibly has been closed");
        // Many resets relative to seeks raise the run length needed before more than one entry is
        // prefetched.
        ++resetCounter;
        // discard the prefetched data
        prefetchedReadCounter = prefetchedCount;
        resetInternal();
    }

    protected abstract void resetInternal();


    protected abstract void seekTo(T theElement);


    @Override
    protected final void disposeInternal(long nativeAddress) {
        // Frees the native reader, then the options it owns, then the prefetch buffer if one was
        // ever allocated.
        dispose(nativeAddress);
        readerOptions.dispose();
        if (mPtr != null) {
            mPtr.dispose();
        }
    }


    /**
     * Fill {@link #mPtr} with at most {@code theNumEntries} entries
     *
     * @param theNumEntries
     *         the max number of entries to prefetch
     */
    private void prefetchData(int theNumEntries) {
        assert theNumEntries > 0;
        // The buffer is allocated on the first fill only and reused through clear() afterwards.
        if (mPtr == null) {
            // buffer size is rounded up to a power of two, capped at 32768 entries
            int bufferSize = Utilities.ceilingNextPowerOfTwo(readerOptions.getJNIBufferSize());
            // For example, a JNI buffer size of 3000 bytes rounds up to 4096, which holds 128
            // entries of 32 bytes.
            int maxEntriesToPrefetch = Math.min(32768, sizeInElements(bufferSize));
            mPtr =
                    new NativeLongBuffer(
                            sizeInBytes(maxEntriesToPrefetch),
                            false
                    );
        } else {
            mPtr.clear();
        }
        int sizeInByte = sizeInBytes(theNumEntries);
        int cap = mPtr.allocateCapacity(sizeInByte);
        assert (cap == -1) || (cap >= sizeInByte) : "capacity needs to be correct";
        final int aBytesRead = readBlock(
                nativeAddress,
                mPtr.nativeAddress(),
                theNumEntries
        );
        // A short read means the native range ran out. prefetchedCount counts only what was read,
        // and 0 bytes makes hasNext() return false.
        mPtr.limit(aBytesRead);
        prefetchedCount = sizeInElements(aBytesRead);
    }

    protected abstract int readBlock(long nativeAddress, long nativeBuffer, int theNumEntries);

    protected abstract T decodeNext() ;

    /**
     * Get the size of a serialized element in bytes.
     *
     * @return the element size
     */
    protected abstract int elementSize();


    protected native void dispose(long nativeAddress);


    protected final int sizeInBytes(int sizeInElements) {
        return sizeInElements * elementSize();
    }

    protected final int sizeInElements(int sizeInBytes) {
        return sizeInBytes / elementSize();
    }


}
