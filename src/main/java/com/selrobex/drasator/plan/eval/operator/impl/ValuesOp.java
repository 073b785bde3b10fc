/*
 * Emits a fixed list of binding rows as solutions, one solution per row in list order. The
 * variable set is the union of the variables across all rows. One solution object is cleared and
 * refilled for each row, so a variable missing from a row is left unset in that row's solution. A
 * reset restarts iteration from the first row.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.ValuesOperator;

import java.util.Set;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.common.google.common.collect.UnmodifiableIterator;

final class ValuesOp extends AbstractOperator implements ValuesOperator {

    private final ImmutableList<ValuesPlanNode.Bindings> mBindings;
    private UnmodifiableIterator<ValuesPlanNode.Bindings> mIter;
    private final Solution mSolution;
    private final Set<Integer> mVars;

    public ValuesOp(final ExecutionContext theContext, final ImmutableList<ValuesPlanNode.Bindings> theBindings) {
        super(theContext, SortType.UNSORTED);
        mBindings = theBindings;
        mIter = theBindings.iterator();
        mVars = Sets.newHashSet();
        // Collects variables from every row. For rows {x=1} and {y=2}, the variable set is {x, y}.
        theBindings.forEach(theValueBindings -> theValueBindings.forEach(theBinding -> mVars.add(theBinding.getVariable())));
        mSolution = theContext.getSolutionFactory().variables(mVars).newSolution();
    }

    @Override
    public Set<Integer> getVars() {
        return mVars;
    }

    @Override
    public Set<Integer> getBoundVars() {
        return getVars();
    }

    @Override
    public String toString() {
        return "Values";
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        final MappingDictionary mappings = mExecutionContext.getMappings();
        if (mIter.hasNext()) {
            final ValuesPlanNode.Bindings aBindings = mIter.next();
            // Clearing is needed because the solution is reused, and values from the previous row
            // would otherwise remain.
            mSolution.clear();
            for (ValuesPlanNode.Binding aBinding : aBindings) {
                // Each value is added to the mapping dictionary on every call to obtain its ID,
                // including repeated calls after a reset.
                mSolution.set(aBinding.getVariable(), mappings.add(aBinding.getValue()));
            }
            // Each row counts exactly once.
            mSolution.setMultiplicity(1L);
            return mSolution;
        }
        return endOfData();
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected void performReset() throws OperatorException {
        // Only the iterator is recreated, since the bindings list itself is immutable.
        mIter = mBindings.iterator();
    }
}
