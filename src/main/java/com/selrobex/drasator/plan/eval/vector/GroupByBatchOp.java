/*
 * Computes aggregates over its argument's solutions, per group or over a single group. Each
 * Aggregate becomes a BatchAggregate, wrapped for DISTINCT where needed. The batch aggregates then
 * go to a streaming algorithm: single-group when there are no grouping variables, or sorted
 * streaming when the only grouping variable is the argument's single sort key. Any other grouping
 * setup is rejected. next, skip and reset all delegate to that algorithm. The output variables are
 * the grouping variables plus the aggregate result variables.
 */
package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Avg;
import com.selrobex.drasator.plan.aggregates.Count;
import com.selrobex.drasator.plan.aggregates.Max;
import com.selrobex.drasator.plan.aggregates.Min;
import com.selrobex.drasator.plan.aggregates.Sum;
import com.selrobex.drasator.plan.eval.operator.DistinctLongsFilterFactory;
import com.selrobex.drasator.plan.eval.vector.aggregates.AvgBatchAggregate;
import com.selrobex.drasator.plan.eval.vector.aggregates.BatchAggregate;
import com.selrobex.drasator.plan.eval.vector.aggregates.CountBatchAggregate;
import com.selrobex.drasator.plan.eval.vector.aggregates.DistinctLongBatchAggregate;
import com.selrobex.drasator.plan.eval.vector.aggregates.DistinctSolutionBatchAggregate;
import com.selrobex.drasator.plan.eval.vector.aggregates.MaxBatchAggregate;
import com.selrobex.drasator.plan.eval.vector.aggregates.MinBatchAggregate;
import com.selrobex.drasator.plan.eval.vector.aggregates.SumBatchAggregate;
import com.selrobex.drasator.plan.eval.vector.collection.DistinctBatchFilter;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

public final class GroupByBatchOp extends AbstractUnaryBatchOperator implements UnaryBatchOp {
    private final GroupByAlgorithm mAlgorithm;
    /**
     * Keyed by the output variable that receives each aggregate's result.
     */
    private final Map<Integer, Aggregate> mAggregates;
    private final Set<Integer> mVars;
    private final SortType mSortType;
    /**
     * Used as the size hint for a DISTINCT wildcard aggregate over unsorted input.
     */
    private final long mInputCardinality;
    private final Set<Integer> mGroupVarIndexes;
    private final DistinctLongsFilterFactory mDistinctLongsFilterFactory;

    public GroupByBatchOp(BatchOpContext theContext, BatchOperator theOp, Set<Integer> theGroupVarIndexes,
                          Map<Integer, Aggregate> theAggregates, SortType theSortType, long theInputCardinality,
                          DistinctLongsFilterFactory theDistinctLongsFilterFactory) {

        super(theContext, theOp);
        mAggregates = theAggregates;

        // For example, grouping vars {1} with aggregate keys {7,8} give the output vars {1,7,8}.
        mVars = Sets.union(theGroupVarIndexes, theAggregates.keySet());
        mSortType = theSortType;
        mInputCardinality = theInputCardinality;
        mGroupVarIndexes = theGroupVarIndexes;
        mDistinctLongsFilterFactory = theDistinctLongsFilterFactory;

        Map<Integer, BatchAggregate> aggregates = new HashMap<>();
        // If one conversion fails, the aggregates already built are closed before the exception is
        // rethrown, so none are left open.
        try {
            for (Map.Entry<Integer, Aggregate> entry : mAggregates.entrySet()) {
                aggregates.put(entry.getKey(), convert(entry.getValue(), theDistinctLongsFilterFactory));
            }
        } catch (Exception e) {
            AutoCloser.close(aggregates.values());
            throw e;
        }

        SortType aOpSortType = theOp.getSortType();
        // For example, grouping vars {} choose single-group streaming, and {3} over input sorted
        // by 3 chooses sorted streaming. {3,4}, or {3} over unsorted input, throws.
        if (theGroupVarIndexes.isEmpty()) {
            mAlgorithm = new StreamingSingleGroupAggregation(mContext, theOp, aggregates);
        } else if (theGroupVarIndexes.size() == 1 &&
                aOpSortType.isSimpleSorted() &&
                aOpSortType.getSingleSortKey() == theGroupVarIndexes.iterator().next()) {
            mAlgorithm = new StreamingSortedAggregation(mContext, theOp, theGroupVarIndexes, aggregates);
        } else {
            // These aggregates are closed here because no algorithm was created to take them.
            AutoCloser.close(aggregates.values());
            throw new UnsupportedOperationException("Non Streaming Aggregation is not supported");
        }
    }

    /**
     * Constructor for argument
     */
    private GroupByBatchOp(GroupByBatchOp op, BatchOperator arg) {
        // The copy builds its own aggregates and algorithm over the new argument.
        this(op.mContext, arg, op.mGroupVarIndexes, op.mAggregates, op.mSortType, op.mInputCardinality, op.mDistinctLongsFilterFactory);
        assert arg.getSortType().equals(op.mArg.getSortType());
        // The copy's new algorithm is reset with an upper bound of Long.MAX_VALUE before use.
        mAlgorithm.reset(Long.MAX_VALUE);
    }

    @Override
    public void accept(BatchOperatorVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public BatchOperator copyForArgument(BatchOperator theOperator) {
        GroupByBatchOp op = new GroupByBatchOp(this, theOperator);
        // The copy shares this operator's memory metrics collector.
        op.mMemMetricsCollector = mMemMetricsCollector;
        return op;
    }

    private BatchAggregate convert(Aggregate agg, DistinctLongsFilterFactory theDistinctLongsFilterFactory) {
        BatchAggregate batchAgg = convertAggregate(agg);
        // DISTINCT wrapping depends on the argument. A wildcard deduplicates whole solutions over
        // all argument vars, keyed on the sort key with hint -1 when the argument is sorted, and
        // using the input cardinality otherwise. A variable deduplicates longs, in sorted mode
        // only when the argument is sorted on that variable.
        if(agg.isDistinct()) {
            SortType aOpSortType = mArg.getSortType();
            if (Expressions.isWildcard(agg.getArg())) {
                if (aOpSortType.isSimpleSorted()) {
                    DistinctBatchFilter filter = mContext.getBatchSequence().distinct(mContext, mArg.getVars(), addCanceller(), -1L);
                    return DistinctSolutionBatchAggregate.sorted(batchAgg, Expressions.variable(aOpSortType.getSingleSortKey()), filter);
                } else {
                    DistinctBatchFilter filter = mContext.getBatchSequence().distinct(mContext, mArg.getVars(), addCanceller(), mInputCardinality);
                    return DistinctSolutionBatchAggregate.unsorted(batchAgg, filter);
                }
            } else {
                // A non-wildcard DISTINCT argument must be a Variable; any other expression fails
                // this cast.
                Variable var = (Variable) agg.getArg();
                if (aOpSortType.isSimpleSorted() && aOpSortType.getSingleSortKey() == var.getName()) {
                    return DistinctLongBatchAggregate.sorted(batchAgg, var);
                } else {
                    return DistinctLongBatchAggregate.unsorted(batchAgg, var, theDistinctLongsFilterFactory);
                }
            }
        }
        return batchAgg;
    }

    private BatchAggregate convertAggregate(Aggregate agg) {
        // Only Count, Min, Max, Sum and Avg are supported; any other aggregate throws.
        if (agg instanceof Count) {
            return new CountBatchAggregate(mContext, agg.getArg());
        } else if (agg instanceof Min) {
            return new MinBatchAggregate(mContext, agg.getArg());
        } else if (agg instanceof Max) {
            return new MaxBatchAggregate(mContext, agg.getArg());
        } else if (agg instanceof Sum) {
            return new SumBatchAggregate(mContext, agg.getArg());
        } else if (agg instanceof Avg) {
            return new AvgBatchAggregate(mContext, agg.getArg());
        }
        throw new UnsupportedOperationException("Other aggregators are not supported");
    }

    @Override
    public Set<Integer> getVars() {
        return mVars;
    }

    @Override
    public Set<Integer> getBoundVars() {
        // Only aggregate outputs are reported as bound, not the grouping variables; a new
        // immutable copy is built on each call.
        return ImmutableSet.copyOf(mAggregates.keySet());
    }

    @Override
    public SortType getSortType() {
        return mSortType;
    }

    @Override
    public SolutionBatch next() {
        return mAlgorithm.next();
    }


    @Override
    public boolean skip(int variable, long value) {
        return mAlgorithm.skip(variable, value);
    }

    @Override
    public void reset(long inclusiveBound) {
        mAlgorithm.reset(inclusiveBound);
    }

    @Override
    public void close() {
        // Closes the algorithm and then the base operator, through AutoCloser.
        AutoCloser.close(mAlgorithm, () -> super.close());
    }

    @Override
    public void closeNonRecursively() {
        AutoCloser.close(mAlgorithm, () -> super.closeNonRecursively());
    }
}
