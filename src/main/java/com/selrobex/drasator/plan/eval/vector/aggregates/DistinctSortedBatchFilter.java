/*
 * Splits a batch into runs of equal sort-key ID, which must arrive in increasing order. Each run
 * goes to an inner distinct filter, and the inner filter gets mayReset whenever the key changes,
 * so distinctness is checked only within one key. The last key is kept across calls, so a run that
 * continues into the next batch stays one group. filter returns how many rows it wrote.
 */
package com.selrobex.drasator.plan.eval.vector.aggregates;

import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.vector.SolutionBatch;
import com.selrobex.drasator.plan.eval.vector.collection.DistinctBatchFilter;

public class DistinctSortedBatchFilter implements DistinctBatchFilter {

    private static final long MIN_SORT_VALUE = Long.MIN_VALUE;

    /**
     * This is carried between filter calls, which lets a key run span batches without an extra
     * mayReset.
     */
    private long mCurrentSortValue = Long.MIN_VALUE;

    private final DistinctBatchFilter mFilter;

    private final int mSortKey;

    public DistinctSortedBatchFilter(DistinctBatchFilter theFilter, SortType theSortType) {
        assert theSortType.isSimpleSorted();
        mSortKey = theSortType.getSingleSortKey();
        mFilter = theFilter;
    }


    @Override
    public short filter(SolutionBatch batch, short start, short end, short outIdx) throws OperatorException {
        assert(batch.hasColumn(mSortKey)) : "Column needs to be present";
        assert end <= batch.size();
        long[] column = batch.getROColumn(mSortKey);
        short[] selection = batch.getROSelection();
        long currentSortVal = mCurrentSortValue;
        final short startOutIdx = outIdx;
        short lastIdx = start;
        for (short inIdx = start; inIdx < end; ++inIdx) {
            long val = column[selection[inIdx]];
            assert (val != 0) : "Sorted column value must be assured";
            // With keys 3, 3, 4, 4, 4 from MIN, index 0 opens key 3 without filtering, index 2
            // filters rows 0 to 2 and resets, and the tail 2 to 5 is filtered after the loop.
            if (val != currentSortVal) {
                assert val > currentSortVal : "Input is not sorted";
                // An empty run ends here when the first row already starts a new key, so it is not
                // filtered.
                if (lastIdx != inIdx) {
                    assert(lastIdx < inIdx);
                    outIdx += mFilter.filter(batch, lastIdx, inIdx, outIdx);
                }

                mFilter.mayReset();
                currentSortVal = val;
                lastIdx = inIdx;
            }
        }
        // The final run is filtered without a mayReset afterwards, so rows of the same key in the
        // next batch are checked against it.
        mCurrentSortValue = currentSortVal;
        assert lastIdx != end : "Should always be != end";
        outIdx += mFilter.filter(batch, lastIdx, end, outIdx);
        // The count is relative to the caller's starting outIdx, not an absolute index.
        return (short) (outIdx - startOutIdx);
    }

    @Override
    public void mayReset() {
        // mayReset and reset both restart the key tracking and pass the matching call on to the
        // inner filter.
        mCurrentSortValue = MIN_SORT_VALUE;
        mFilter.mayReset();
    }

    @Override
    public void reset() {
        mCurrentSortValue = MIN_SORT_VALUE;
        mFilter.reset();
    }

    @Override
    public void close() {
        mFilter.close();
    }
}
