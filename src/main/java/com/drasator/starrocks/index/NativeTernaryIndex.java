package com.drasator.starrocks.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.SampleMode;
import com.drasator.starrocks.NativeProgressListener;
import com.drasator.starrocks.ThreadSafeNativeObject;

import java.io.IOException;

/**
 * Ternary index over quads in one TernaryOrder. Every read and size query is evaluated at the
 * transaction's begin timestamp.
 */
public class NativeTernaryIndex extends ThreadSafeNativeObject implements NativeIndex<Quad> {


    private final TernaryOrder mOrder;
    private final NativeDatabase mNativeDatabase;

    /**
     * mNativeDatabase is used only to hand on to SST writers.
     */
    NativeTernaryIndex(TernaryOrder theOrder, long theNativeAddress, NativeDatabase theNativeDatabase) {
        super(theNativeAddress);
        mOrder = theOrder;
        mNativeDatabase = theNativeDatabase;
    }

    @Override
    public boolean contains(Quad q, Txn txn, CancelCheck theCheck) {
        // Cancellation is checked once, before the single native lookup.
        theCheck.check();
        return contains(
                nativeAddress, txn.beginTimestamp(),
                q.getX(), q.getY(), q.getZ(), q.getContext()
        );
    }

    @Override
    public NativeReader<Quad> newReader(Quad start, Quad end, Txn theTxn, NativeReaderOptions nro, CancelCheck check) throws IOException {
        // The null bounds select the native variant: none, head (end only), tail (start only) or
        // range (both bounds).
        final long readerHandle;
        if (start == null) {
            // no start bound
            if (end == null) {
                // no bounds at all
                readerHandle = newReaderInternal(nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress());
            } else {
                readerHandle =
                        newHeadReader(
                                nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress(),
                                end.getX(), end.getY(), end.getZ(), end.getContext()
                        );
            }
        } else {
            // start bound given
            if (end == null) {
                // start bound only
                readerHandle =
                        newTailReader(
                                nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress(),
                                start.getX(), start.getY(), start.getZ(), start.getContext()
                        );
            } else {
                // both bounds
                readerHandle =
                        newRangeReader(
                                nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress(),
                                start.getX(), start.getY(), start.getZ(), start.getContext(),
                                end.getX(), end.getY(), end.getZ(), end.getContext()
                        );
            }
        }
        return DirectTernaryReader.create(start, readerHandle, nro, mOrder, check);
    }

    /**
     * Create a new sampling reader over this index.
     *
     * @param start               the starting quad, or null for the beginning of the index
     * @param end                 the ending quad, or null for the end of the index
     * @param theTxn              the current transaction
     * @param mode                the sampling {@link SampleMode mode}.
     * @param maxSamples          upper-bound on the number of samples to return
     * @param totalEstimate       the estimated number of elements
     * @param pIncludeSSTFile     the probability to include an sst file
     * @param nro                 native reader options
     * @param check               the cancellation check
     * @return a new reader for this index
     * @exception IOException if there was a problem processing
     */
    public NativeReader<Quad> newSampleReader(Quad start, Quad end, Txn theTxn, SampleMode mode, long maxSamples, long totalEstimate, double pIncludeSSTFile, NativeReaderOptions nro, CancelCheck check) throws IOException {
        // Unlike newReader, null bounds are replaced with explicit quads because the native
        // sampler always takes both bounds. The end bound is Long.MAX_VALUE in every field.
        if (start == null) {
            start = Quads.create(0L, 0L, 0L, -2L);
        }
        if (end == null) {
            end = Quads.create(Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE, Long.MAX_VALUE);
        }
        // The mode is passed by ordinal, so reordering the SampleMode constants changes what the
        // native side receives.
        final int modeVal = mode.ordinal();
        final long handle =
                newSampleReader(
                        nativeAddress, theTxn.beginTimestamp(), nro.nativeAddress(),
                        start.getX(), start.getY(), start.getZ(), start.getContext(),
                        end.getX(), end.getY(), end.getZ(), end.getContext(),
                        modeVal, maxSamples, totalEstimate, pIncludeSSTFile
                );
        // The reader gets the filled-in start quad, never null.
        return DirectTernaryReader.create(start, handle, nro, mOrder, check);
    }

    public TernaryOrder order() {
        return mOrder;
    }


    @Override
    public long estimatedSize() throws IOException {
        return estimateSize(nativeAddress);
    }

    @Override
    public long size(Txn theTxn) throws IOException {
        return size(nativeAddress, theTxn.beginTimestamp());
    }

    @Override
    public void compact(NativeProgressListener listener) {
        compactInternal(nativeAddress, listener);
    }

    @Override
    public void flush() {
        flushInternal(nativeAddress);
    }

    @Override
    public NativeSstTernaryIndexWriter newSstIndexWriter(Txn theTxn, String tmpSSTDir, long theSstChunkSize) throws IOException {
        // Defaults to a non-transactional writer that inserts rather than deletes.
        return newSstIndexWriter(theTxn, tmpSSTDir, theSstChunkSize, false, false);
    }

    @Override
    public NativeSstTernaryIndexWriter newSstIndexWriter(Txn theTxn, String tmpSSTDir, long theSstChunkSize, boolean isTransactional, boolean isDelete) throws IOException {
        return new NativeSstTernaryIndexWriter(tmpSSTDir, nativeAddress, theTxn,
                mNativeDatabase,
                theSstChunkSize,
                isTransactional,
                isDelete);
    }

    @Override
    protected void disposeInternal() {
        // nothing
    }


    public NativeTernaryIndexDumpReader databaseDump(NativeReaderOptions nro) throws IOException {
        // The dump reader disposes nro when it is disposed, so the caller must not reuse it.
        final long dumpAddr = newDumpInternal(nativeAddress, nro.nativeAddress());
        return new NativeTernaryIndexDumpReader(null, null, dumpAddr, nro, mOrder);
    }

    /**
     * Compute the lineage diagnostics for this index.
     *
     * @param theMat     the mat handle passed to the diagnostics
     * @param sampleSize the sample size used for the diagnostics
     * @return summary statistics of the lineage that is stored by this index
     * @throws IOException if there is a problem processing the data
     */
    public TernaryLineageDiagnostics diagnostics(long theMat, int sampleSize) throws IOException {

        return TernaryLineageDiagnostics.compute(theMat, this, sampleSize);

    }

    /**
     * Run the native vacuum process directly on this index.
     * <p>The given options are disposed afterwards.</p>
     * <p>
     * <b>This method doesn't acquire an MVCC lock</b>
     * </p>
     */
    public void directVacuum(NativeReaderOptions nro, NativeWriterOptions nwo) throws IOException {
        // The options are disposed even if the native call throws, so callers must not reuse them
        // either way.
        try {
            directVacuumInternal(nativeAddress, nro.nativeAddress(), nwo.nativeAddress());
        } finally {
            nro.dispose();
            nwo.dispose();
        }
    }

    private native boolean contains(long nativeIndex, long timestamp, long x, long y, long z, long context);

    private native long newReaderInternal(long nativeIndex, long timestamp, long nativeOptions) throws IOException;

    private native long newHeadReader(long nativeIndex, long timestamp, long nativeOptions, long endX, long endY, long endZ, long endContext)
            throws IOException;

    private native long newTailReader(long nativeIndex, long timestamp, long nativeOptions, long startX, long startY, long startZ, long startContext)
            throws IOException;

    private native long newRangeReader(long nativeIndex, long timestamp, long nativeOptions, long startX, long startY, long startZ, long startContext, long endX, long endY, long endZ, long endContext)
            throws IOException;

    private native long newSampleReader(long nativeIndex, long timestamp, long nativeOptions, long startX, long startY, long startZ, long startContext, long endX, long endY, long endZ, long endContext,
                                        int modeVal, long maxSamples, long totalEstimate, double pIncludeSSTFile)
            throws IOException;

    private native long estimateSize(long nativeIndex) throws IOException;

    private native long size(long nativeIndex, long timestamp) throws IOException;

    private native void compactInternal(long nativeIndex, NativeProgressListener listener);

    private native void flushInternal(long nativeIndex);

    private native void directVacuumInternal(long nativeIndex, long nativeReaderOptions, long nativeWriterOptions);

    private native long newDumpInternal(long nativeIndex, long nativeOptions) throws IOException;
}
