package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.db.QueryRewriting;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;

/**
 * An implementation of an {@code Exists} expression that can be executed
 */
public class ExecutableExists extends Exists implements AutoCloseable {

    private boolean mClosed = false;

    private final VariableReplacementSolutionTable mLookupTable;

    /**
     * Create a new, fully executable {@code Exists} expression.
     *
     * @param thePlan            the plan representing the result of the {@code Exists} expression
     * @param theExecCxt         the {@link ExecutionContext} in which {@code thePlan} is being executed
     * @param theLookupVariables the variables used to look up compatible solutions
     */
    public ExecutableExists(Plan thePlan,
                            ExecutionContext theExecCxt,
                            int[] theLookupVariables) {
        super(thePlan.getNode());
        mLookupTable = new VariableReplacementSolutionTable(thePlan.getNode(),
                                                            thePlan.getVarInfo(),
                                                            thePlan.getQueryDataset(),
                                                            theExecCxt,
                                                            theLookupVariables).replaceJoinKeysBySubstitution();

        // Rewritings are applied only when at least one of the connection's rewritings is not
        // robust under constant replacement. With no rewritings at all, false is passed.
        mLookupTable.applyRewritings(!theExecCxt.getConnection().getQueryRewritings().stream().allMatch(QueryRewriting::isRobustUnderConstantReplacement));
    }

    /**
     * Create a copy of an {@code ExecutableExists} expression which shares the given solution table.
     *
     * @param theTable the solution table to share
     */
    private ExecutableExists(final VariableReplacementSolutionTable theTable) {
        super(theTable.getNode());

        mLookupTable = theTable;
    }

    /**
     * Evaluate this expression, returning {@link ValueOrError.Boolean#True} if any tuples in the solution table match. If the
     * table is empty, returns {@link ValueOrError.Boolean#False}
     */
    @Override
    public ValueOrError evaluate(final ValueSolution theValueSolution) {
        // Evaluating after close is caught only when assertions are enabled.
        assert !mClosed;

        // Only emptiness is tested: the result is true as soon as the table has any solution
        // compatible with the current bindings.
        return ValueOrError.Boolean.of(!CloseableIterator.isEmpty(mLookupTable.compatibleWith(theValueSolution.getBindings())));
    }

    /**
     * Returns a copy of this expression which shares the same solution table.
     */
    @Override
    public Exists copy() {
        // Copies share one lookup table, so closing any copy closes the table for all of them.
        // Only the copy that was closed is marked closed.
        return new ExecutableExists(mLookupTable);
    }

    /**
     * Implements {@link AutoCloseable#close()}.
     */
    @Override
    public void close() throws Exception {
        try {
            mLookupTable.close();
        }
        finally {
            // The closed flag is set even if closing the table throws.
            mClosed = true;
        }
    }

    /**
     * Returns true if this {@code ExecutableExists} has been closed.
     *
     * @return whether this expression has been closed
     */
    boolean isClosed() {
        return mClosed;
    }

}
