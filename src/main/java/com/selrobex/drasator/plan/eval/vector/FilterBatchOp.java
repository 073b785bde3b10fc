/*
 * Evaluates a boolean expression on every row of its argument's batches and compacts each batch's
 * selection vector in place to the rows that pass. Batches with no surviving rows are released,
 * and the next batch is pulled. The variables the expression needs are collected once at
 * construction and used to build the row view. An IllegalArgumentException thrown during
 * evaluation counts as a failing row. Closing registers the expression's closeables with the
 * AutoCloser that also closes the base operator.
 */
package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.filter.EvalUtil;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ValueSolution;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableSet;

public class FilterBatchOp extends AbstractSkippingUnaryBatchOp {
    private static final Logger LOGGER = LoggerFactory.getLogger(FilterBatchOp.class);
    private final Expression mFilter;
    /**
     * Variables the expression reads as values, gathered once and passed to getRow for every
     * batch.
     */
    private final Set<Integer> mValueVars;

    public FilterBatchOp(BatchOpContext ctx, BatchOperator arg, Expression filter) {
        super(ctx, arg);
        mFilter = filter;
        ImmutableSet.Builder<Integer> builder = ImmutableSet.builder();
        SolutionBatchUtils.collectVarsToEagerFetch(mFilter, builder);
        mValueVars = builder.build();
    }

    @Override
    public BatchOperator copyForArgument(BatchOperator arg) {
        // The expression is copied, so the two operators do not share expression state.
        return new FilterBatchOp(mContext, arg, mFilter.copy());
    }

    @Override
    protected SolutionBatch computeNext() {
        // Loops until a batch has survivors or the argument runs out; _filterBatch has already
        // released any empty batch.
        do {
            SolutionBatch input = mArg.next();
            if(input == null) {
                return endOfData();
            }
            input = _filterBatch(input);
            if(input != null) {
                return input;
            }
        } while(true);
    }

    @Override
    protected SolutionBatch computeSkipTo(int var, long value) {
        // Filtering only removes rows, so skipping is delegated straight to the argument.
        if(mArg.skip(var, value)) {
            return computeNext();
        }
        return endOfData();
    }

    @Override
    protected void performStateReset() {
        // nothing to do
    }

    /**
     * Note: the input array is not copied and mutated as output
     *
     * @param input input SolutionBatch
     * @return null if no items are selected
     */
    private SolutionBatch _filterBatch(SolutionBatch input) {
        short size = input.size();
        short[] selection = input.getRWSelection();

        MappingDictionary mapping = mContext.getMappings();
        // One ValueSolution and one row view are reused for every row of the batch.
        ValueSolution solution = new ValueSolution(mapping);

        short outIdx = 0;
        SolutionBatch.Row row = input.getRow(mValueVars, mapping);
        for(short inIdx = 0; inIdx < size; ++inIdx) {
            row.setRow(inIdx);
            solution.setSolution(row);
            if(test(solution)) {
                // Since outIdx never exceeds inIdx, writes never overwrite unread entries. For
                // example, selection [4,7,9] with rows 0 and 2 passing becomes [4,9,...] with
                // outIdx 2.
                selection[outIdx++] = selection[inIdx];
            }
        }

        if(outIdx == 0) {
            // short circuit if empty output entirely
            mContext.releaseBatch(input);
            // The released batch must not be touched again; null tells computeNext to pull the
            // next batch.
            return null;
        }
        input.select((short) 0, outIdx);
        return input;
    }

    private boolean test(ValueSolution solution) {
        try {
            // Only an effective boolean value of true keeps the row; other exception types
            // propagate.
            return EvalUtil.ebv(mFilter.evaluate(solution)).isTrue();
        } catch (IllegalArgumentException e) {
            LOGGER.warn("Uncaught exception in a FILTER expression {}", mFilter, e);
            return false;
        }
    }

    @Override
    public void close() {
        AutoCloser autoCloser = AutoCloser.create();
        autoCloser.register(() -> super.close());

        close(autoCloser);
    }

    @Override
    public void closeNonRecursively() {
        AutoCloser autoCloser = AutoCloser.create();
        autoCloser.register(() -> super.closeNonRecursively());

        close(autoCloser);
    }

    private void close(AutoCloser closer) {
        Expressions.registerCloseables(mFilter, closer);

        try {
            // Any failure during closing is logged and swallowed, so neither close method throws
            // from here.
            closer.close();
        } catch (Throwable e) {
            LOGGER.warn("Error closing the FILTER condition {}", mFilter, e);
        }
    }

    @Override
    public void accept(BatchOperatorVisitor visitor) {
        visitor.visit(this);
    }
}
