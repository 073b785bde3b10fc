package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BinaryOperator;
import com.selrobex.drasator.plan.eval.operator.MinusOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;
import com.selrobex.drasator.plan.eval.operator.SolutionTables;

/**
 * Minus operator doing minus on data sorted by an assured variable.
 * Builds a new solution table from rhs for each refresh of lhs.
 */
final class SortedMinusOp extends AbstractBinaryOperator implements MinusOperator {

    private SolutionTable mTable;
    private SolutionTable.SolutionTableBuilder mBuilder;
    private final SolutionTable.SolutionTableBuilderFactory<?> mSolutionTableFactory;
    private long mCurr;
    private final int mKey;
    private final int[] mNonAssuredVars;
    /**
     * After the skipTo(...) we may have an element read from rhs that starts a next group of rhs.
     * {@link #refreshTable(Solution)} needs to check this.
     */
    private Solution mRightHead;

    SortedMinusOp(ExecutionContext theIndex,
                  Operator theLeft,
                  Operator theRight,
                  int theKey,
                  int[] theNonAssuredVars,
                  SolutionTable.SolutionTableBuilderFactory<?> theSolutionTableFactory) {
        // The output keeps lhs order because only lhs rows are emitted, so the sort type is taken
        // from lhs.
        super(theIndex, theLeft, theRight, theLeft.getSortType());
        mSolutionTableFactory = theSolutionTableFactory;
        // -1 means no group yet, so the first lhs row with any other key builds a table.
        mCurr = -1;
        mTable = SolutionTables.empty();
        mKey = theKey;
        mNonAssuredVars = theNonAssuredVars;
    }

    @Override
    public BinaryOperator copyForArguments(Operator theLeft, Operator theRight, boolean theClose) {
        BinaryOperator copy =
            new SortedMinusOp(mExecutionContext,
                              theLeft,
                              theRight,
                              mKey,
                              mNonAssuredVars,
                              mSolutionTableFactory);
        if (theClose) {
            closeNonRecursively();
            if (mBuilder != null) {
                mBuilder.close();
            }
            mTable.close();
            mTable = SolutionTables.empty();
        }
        return copy;
    }

    @Override
    public String toString() {
        return "Minus";
    }

    @Override
    public void close() throws OperatorException {
        try {
            super.close();
        } finally {
            // The builder is created lazily on the first group, so it is still null if no row was
            // read.
            if (mBuilder != null) {
                mBuilder.close();
            }
            mTable.close();
            mTable = SolutionTables.empty();
        }
    }

    @Override
    protected Solution computeSkipTo(Solution theSolution) throws OperatorException {
        if (!mLeft.skipTo(theSolution)) {
            return endOfData();
        }
        Solution aSoln = mLeft.next();
        refreshTable(aSoln);
        // pass the value from lhs only if it does not match
        // with any row on the right.
        if (MinusOp.existsOnTheRight(aSoln, mTable, mNonAssuredVars)) {
            return computeNext();
        }
        return aSoln;
    }

    /**
     * Must be called when lhs is switching to a new group. In that case we advance rhs until it catches lhs
     * and construct a new table for that group. Creation of a new table reuses the {@link SolutionTable.SolutionTableBuilder}.
     * An rhs element that was read ahead of the current group is remembered in {@link #mRightHead}
     * and examined on the next switch.
     */
    private void refreshTable(Solution theSolution) throws OperatorException {
        // Both inputs must be sorted ascending by mKey. The table is rebuilt only when the key
        // changes, so all lhs rows of one group share it.
        if (mCurr != theSolution.get(mKey)) {
            // next group key
            mCurr = theSolution.get(mKey);
            // refresh the table
            if (mBuilder == null) {
                OperationTracker tracker = addCanceller(mExecutionContext.registerMemoryTracker(this));
                mBuilder = mSolutionTableFactory.get(tracker);
            } else {
                // Reusing the builder avoids registering a new memory tracker for every group.
                mBuilder.mayReset();
            }
            // is rhs head outdated?
            if (mRightHead == null || mRightHead.get(mKey) < mCurr) {
                mRightHead = mRight.skipTo(theSolution) ? mRight.next() : null;
            }
            // update rhs
            if (mRightHead != null && mRightHead.get(mKey) == mCurr) {
                mBuilder.add(mRightHead);
                // add all skipped elements of rhs for the current group
                while (mRight.hasNext()
                        && mRight.peek().get(mKey) == mCurr) {
                    mBuilder.add(mRight.next());
                }
                // The head is now in this group's table and must not be added again.
                mRightHead = null;
            }
            mTable = mBuilder.buildFlyweight();
        }
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        while (mLeft.hasNext()) {
            Solution aSoln = mLeft.next();
            refreshTable(aSoln);
            // pass the value from lhs only if it does not match
            // with any row on the right.
            if (!MinusOp.existsOnTheRight(aSoln, mTable, mNonAssuredVars)) {
                return aSoln;
            }
        }
        return endOfData();
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected void performReset() throws OperatorException {
        super.performReset();
        if (mBuilder != null) {
            mBuilder.reset();
        }
        mTable.close();
        mCurr = -1;
        mRightHead = null;
    }
}
