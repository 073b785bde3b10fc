/*
 * Chooses between a bulk updater and NativePipelineUpdater for each write against a native index,
 * and owns the writer options shared by those updaters. createUpdaterInternal derives per-updater
 * options (expected size, WAL flag) from the base options and picks the writer through
 * useBulkUpdater. The updaters call back into dirtyReadCaches and the count setters. close also
 * closes the base options.
 */
package com.selrobex.drasator.index.mvcc.rocks;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.mvcc.api.Txn;
import com.selrobex.drasator.index.IndexOptions;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.dictionary.ValueMapper;
import com.selrobex.drasator.index.mvcc.MvccWriterDataMap;
import com.selrobex.drasator.index.mvcc.NativeIndexData;
import com.drasator.starrocks.index.NativeDatabase;
import com.drasator.starrocks.index.NativeWriterOptions;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeWriterDataMap extends MvccWriterDataMap {

    private static final Logger LOGGER = LoggerFactory.getLogger(NativeWriterDataMap.class);

    private final NativeWriterOptions baseOptions;

    public NativeWriterDataMap(ValueMapper theDictionary, NativeIndexData theData,  NativeWriterOptions writerOptions, CancelCheck theCheck) {
        // The superclass flag is the inverse of whether the native writer tracks update counts;
        // when it does, NativePipelineUpdater.finish supplies the counts instead.
        super(theDictionary, theData, !writerOptions.isTrackUpdateCountInternally(), theCheck);
        baseOptions = writerOptions;
    }

    @Override
    protected boolean useBulkUpdater(boolean theAddition, Integer theEst) {
        final IndexOptions.WriteConflictStrategy wcStrategy = mIndexData.getOptions().get(IndexOptions.WRITE_CONFLICT_STRATEGY);
        // Bulk writing requires LAST_COMMIT_WINS; any other conflict strategy always gets the
        // pipeline writer.
        final boolean sstAllowed = wcStrategy == IndexOptions.WriteConflictStrategy.LAST_COMMIT_WINS;
        final long estLimit = mIndexData.getOptions().get(IndexOptions.TX_SST_WRITE_LIMIT);
        // With a limit of 100000 under LAST_COMMIT_WINS, an estimate of 250000 picks the bulk
        // updater, while 50000 or null picks the pipeline.
        if (theEst != null && theEst > 0) {
            // bulk writing only for estimates at or above the configured limit
            return sstAllowed && theEst>=estLimit;
        }
        // without a positive estimate the pipeline writer is used
        return false;
    }

    @Override
    protected IndexUpdater<Quad> createUpdaterInternal(boolean theAddition, Integer theEst) {

        // A null or zero estimate becomes -1 in the writer options.
        final long estimatedSize = theEst==null||theEst==0?-1:theEst;

        final NativeIndexData nativeData = (NativeIndexData) mIndexData;
        final NativeDatabase theDb = nativeData.getNativeDatabase();
        final Txn writingTxn = nativeData.getTxn();

        final boolean aWalEnabled = mIndexData.getOptions().get(IndexOptions.WAL_ENABLED);
        final NativeWriterOptions opts = baseOptions.expectedSize(estimatedSize)
                                                    .setUseWal(aWalEnabled);
        if (useBulkUpdater(theAddition, theEst)) {
            LOGGER.debug("Using the bulk data writer. Estimated number of changes: {}", theEst);
            // The bulk updater is not given the derived options, so the expected size and WAL flag
            // only affect the pipeline path.
            return new NativeBulkUpdater(writingTxn, theDb, this, !theAddition, mCancelCheck);
        } else {
            return new NativePipelineUpdater(writingTxn, theDb, opts, this, !theAddition, mCancelCheck);
        }
    }


    @Override
    public void close() {
        super.close();
        try {
            baseOptions.close();
        } catch (IOException theE) {
            // The IOException is rethrown unchecked because close() declares no checked exceptions
            // here.
            throw new RuntimeException(theE);
        }
    }

    /**
     * Called by NativePipelineUpdater after each batch write, so readers of the index data do not
     * see stale cached results.
     */
    void dirtyReadCaches() {
        ((NativeIndexData)mIndexData).dirtyCache();
    }
}
