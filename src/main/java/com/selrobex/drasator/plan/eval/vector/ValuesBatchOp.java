/*
 * Emits the rows of a VALUES clause as batches. Each Bindings entry becomes one row, and each of
 * its variable/value pairs is written into that row's column after the value is added to the
 * context's MappingDictionary to obtain its long id. The constructor collects every variable
 * mentioned by any row. next fills up to batchSize rows per call from a shared iterator, and reset
 * restarts that iterator from the stored list. Output is unsorted, so skip always throws and reset
 * rejects bounds.
 */
package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.ValuesPlanNode;

import java.util.Iterator;
import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Batch implementation of VALUES operator (i.e. ValuesPlanNode).
 *
 */
public class ValuesBatchOp extends AbstractBatchOperator {

    /**
     * Kept so reset can create a fresh iterator over the same rows.
     */
    private final ImmutableList<ValuesPlanNode.Bindings> mBindings;

    private Iterator<ValuesPlanNode.Bindings> mIter;

    private final Set<Integer> mVars;

    public ValuesBatchOp(BatchOpContext theContext, ImmutableList<ValuesPlanNode.Bindings> theBindings) {
        super(theContext);

        mBindings = theBindings;

        mIter = theBindings.iterator();

        // Duplicates across rows collapse here; the same set is returned by both getVars and
        // getBoundVars.
        mVars = Sets.newHashSet();

        theBindings.forEach(theValueBindings -> theValueBindings.forEach(theBinding -> mVars.add(theBinding.getVariable())));
    }

    @Override
    public void accept(BatchOperatorVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public Set<Integer> getVars() {
        return mVars;
    }

    @Override
    public Set<Integer> getBoundVars() {
        return mVars;
    }

    @Override
    public SortType getSortType() {
        return SortType.UNSORTED;
    }

    @Override
    public SolutionBatch next() {
        if (!mIter.hasNext()) {
            return null;
        }

        final MappingDictionary mappings = mContext.getMappings();

        // The batch has a column for every variable in mVars.
        final SolutionBatch batch = mContext.acquireBatch(mVars);
        ValuesPlanNode.Bindings aBindings;

        short outIdx = 0;
        // The hasNext check above guarantees at least one row. The loop stops when rows run out or
        // the batch is full; for example, five bindings with a batch size of 2 give batches of 2,
        // 2 and 1, then null.
        do {
            aBindings = mIter.next();
            for (ValuesPlanNode.Binding aBinding : aBindings) {
                // mappings.add supplies the long id that is stored in the column, not the raw
                // value.
                batch.set(aBinding.getVariable(), outIdx, mappings.add(aBinding.getValue()));
            }

            outIdx++;
        } while (mIter.hasNext() && outIdx < batch.batchSize());

        if (outIdx == 0) {
            mContext.releaseBatch(batch);
            return null;
        }

        // Selects rows 0 to outIdx-1 as the batch's content.
        batch.select((short) 0, outIdx);

        return batch;
    }

    @Override
    public boolean skip(int variable, long value) {
        throw new IllegalStateException("Cannot skip in unsorted operators");
    }


    @Override
    public void reset(long inclusiveBound) {
        Preconditions.checkState(inclusiveBound == Long.MAX_VALUE, "Cannot set bound on unsorted operator");
        // A new iterator makes next replay the rows from the first one.
        mIter = mBindings.iterator();
    }

    @Override
    public String toString() {
        return "Values";
    }
}
