/*
 * Extends each batch from the child operator with one column per binding key and fills it by
 * copying a variable's column, filling a constant, or evaluating the expression row by row and
 * adding its value to the dictionary. The constructor collects the variables that complex
 * expressions must read as values, leaving out the binding targets themselves. Skipping and reset
 * follow a BindSkipping context: when the sort key is bound to a constant, skip() pulls one input
 * batch into mNext, and next() returns that batch before reading more. Closing also closes
 * whatever the binding expressions register as closeable.
 */
package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.operator.impl.BindSkipping;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.ProvidesLong;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

public class BindBatchOp extends AbstractUnaryBatchOperator {

    private static final Logger LOGGER = LoggerFactory.getLogger(BindBatchOp.class);

    private final Map<Integer, Expression> mBindings;

    private final BindSkipping mSkipCxt;

    /**
     * Batch pulled ahead by skip(); next() consumes it once and reset() releases it.
     */
    private SolutionBatch mNext;

    /**
     * variables used by the expressions, but that need to be fetched as values
     */
    private final Set<Integer> mValueVars;

    public BindBatchOp(BatchOpContext ctx, BatchOperator arg, Map<Integer, Expression> bindings, SortType sortType) {
        super(ctx, arg);

        this.mBindings = bindings;
        this.mSkipCxt = BindSkipping.forBind(sortType, arg.getSortType(), bindings);

        // Only expressions that are neither a Variable nor a Constant need fetched values; binding
        // targets are then removed because this operator produces them.
        ImmutableSet.Builder<Integer> builder = ImmutableSet.builder();
        for (Map.Entry<Integer, Expression> aEntry : mBindings.entrySet()) {
            Expression expr = aEntry.getValue();
            if (!(expr instanceof Variable || expr instanceof Constant)) {
                SolutionBatchUtils.collectVarsToEagerFetch(expr, builder);
            }
        }
        this.mValueVars = Sets.difference(builder.build(), this.mBindings.keySet());
    }

    @Override
    public SortType getSortType() {
        return SortType.by(mSkipCxt.getSortKey());
    }

    @Override
    public void accept(BatchOperatorVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public BatchOperator copyForArgument(BatchOperator theOperator) {
        return new BindBatchOp(mContext, theOperator, mBindings, getSortType());
    }

    @Override
    public Set<Integer> getVars() {
        return Sets.union(mBindings.keySet(), mArg.getVars());
    }

    @Override
    public Set<Integer> getBoundVars() {
        return mBindings.keySet();
    }

    @Override
    public SolutionBatch next() {
        // A batch buffered by skip() is returned first and cleared, so it is never returned twice.
        SolutionBatch next = mNext != null ? mNext : mArg.next();
        mNext = null;

        if (next == null) {
            return null;
        }

        // The extended batch has the same rows as the input plus one column per binding key.
        SolutionBatch output = SolutionBatchUtils.extend(mContext, next, mBindings.keySet());
        short inputSize = output.size();
        assert inputSize > 0 : "input should never be empty";

        // One row cursor and one ValueSolution serve every row; processExpressionRowByRow moves
        // the cursor with setRow instead of creating new objects.
        SolutionBatch.Row row = output.getRow(mValueVars, getContext().getMappings());
        MappingDictionary mapping = mContext.getMappings();
        ValueSolution aValueSolution = new ValueSolution(row, mapping);

        for (Map.Entry<Integer, Expression> aEntry : mBindings.entrySet()) {
            Expression expr = aEntry.getValue();
            if (expr instanceof Variable) {
                // Copies the source variable's column into the target column over the first
                // inputSize positions of the same batch.
                output.copyFrom(output, ((Variable) expr).getName(), aEntry.getKey(), (short) 0, (short) 0, inputSize);
            }
            else if (expr instanceof Constant) {
                // The constant is evaluated once and written to every slot of the column.
                long value = ((Constant) expr).longValue(aValueSolution);
                output.fillColumn(aEntry.getKey(), value);
            }
            else {
                processExpressionRowByRow(aEntry.getKey(), expr, row, aValueSolution, inputSize, output);
            }
        }

        return output;
    }

    private void processExpressionRowByRow(int outVar, Expression expr, SolutionBatch.Row inputRow, ValueSolution theSolution, short inputSize, SolutionBatch output) {
        long[] outCol = output.getRWColumn(outVar);
        // When the selection has been changed, logical row i lives at physical slot outSel[i];
        // otherwise rows are contiguous and row i is slot i.
        if (output.isSelectionMutated()) {
            short[] outSel = output.getROSelection();
            for (short i = 0; i < inputSize; i++) {
                inputRow.setRow(i);
                outCol[outSel[i]] = evaluateRow(theSolution, expr);
            }
        }
        else {
            for (short i = 0; i < inputSize; i++) {
                inputRow.setRow(i);
                outCol[i] = evaluateRow(theSolution, expr);
            }
        }
    }

    private long evaluateRow(ValueSolution theSolution, Expression expr) {
        // ProvidesLong expressions yield a dictionary id directly; others are evaluated and their
        // value is added to the dictionary to get an id, and 0 is written for a row whose
        // evaluation errs or throws IllegalArgumentException.
        if (expr instanceof ProvidesLong) {
            return ((ProvidesLong) expr).longValue(theSolution);
        }
        else {
            try {
                ValueOrError aValue = expr.evaluate(theSolution);
                if (aValue.isError()) {
                    return 0;
                }
                return theSolution.getDictionary().add(aValue.value());
            }
            catch (IllegalArgumentException e) {
                LOGGER.warn("Uncaught exception in a BIND expression {}", theSolution, e);
                return 0;
            }
        }
    }

    @Override
    public boolean skip(int variable, long value) {
        assert variable == mSkipCxt.getSortKey() : "illegal skip on " + mContext.getExecutionContext().getPlan().getVarInfo().getName(variable);
        // With a constant sort key, every output row carries that constant, so a skip to value 30
        // with constant 40 succeeds if the input has another batch, which is pulled into mNext,
        // while a skip to 41 returns false.
        if (mSkipCxt.getConstant() != 0) {
            if (value <= mSkipCxt.getConstant()) {
                if (mNext == null) {
                    mNext = mArg.next();
                }
                return mNext != null;
            }
            else {
                return false;
            }
        }
        else {
            // Otherwise the skip is forwarded to the child using the child's own sort variable.
            return mArg.skip(mSkipCxt.getArgSortKey(), value);
        }
    }

    @Override
    public void reset(long inclusiveBound) {
        // The bound is passed down only when both operators sort on the same variable; otherwise
        // the child is reset without a bound.
        if (mSkipCxt.getSortKey() == mSkipCxt.getArgSortKey()) {
            // skip can propagate to the args
            assert mArg.getSortType().getSingleSortKey() == mSkipCxt.getSortKey() : "must be sorted on the same variable";
            super.reset(inclusiveBound);
        }
        else {
            // cannot propagate the skipping
            mArg.reset();
        }

        // Drops any batch buffered by skip() so that it is not returned after the reset.
        mContext.releaseBatch(mNext);
        mNext = null;
    }

    @Override
    public void close() {
        // Registers the superclass close, then close(AutoCloser) adds every expression's
        // closeables and runs them through one closer.
        AutoCloser autoCloser = AutoCloser.create();
        autoCloser.register(super::close);
        close(autoCloser);
    }

    @Override
    public void closeNonRecursively() {
        AutoCloser autoCloser = AutoCloser.create();
        autoCloser.register(super::closeNonRecursively);
        close(autoCloser);
    }

    private void close(AutoCloser closer) {
        mBindings.values().forEach(theExpr -> Expressions.registerCloseables(theExpr, closer));
        closer.close();
    }
}
