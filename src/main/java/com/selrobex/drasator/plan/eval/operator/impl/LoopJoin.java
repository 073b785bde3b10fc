/*
 * Nested-loop join: for each left solution the right operator is reset and scanned, and every
 * compatible pair is joined. In outer mode a left that matched nothing is emitted on its own. When
 * the right is sorted on a single key, each right scan starts with skipTo at the left's value for
 * that key and stops once the right moves past it. When both sides share that sort key, the next
 * left is also skipped ahead to the right's value. nextLeft and computeNext share the current left
 * and the per-left flags, and computeSkipTo repositions both sides.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expression;

import java.util.Collections;

/**
 * a nested-loop join
 */
final class LoopJoin extends JoinOp {

    /**
     * The left solution being paired; null means the next call must fetch a new left.
     */
    private Solution mCurrLeft = null;
    /**
     * Whether the current left produced at least one joined row; outer mode emits the bare left
     * only when this stays false.
     */
    private boolean mLeftWasAdded = false;
    /**
     * The right's single sort variable, negative when there is none, in which case no skip target
     * is built.
     */
    private final int mRightSortKey;
    /**
     * The current left's value for the sort key; 0 turns off right-side skipping.
     */
    private long mRightSortValue = 0;
    /**
     * One-variable solution reused as the skipTo target, so skipping allocates nothing.
     */
    private final Solution mSkipTarget;
    /**
     * Set once the right has been skipped for the current left, so skipTo runs at most once per
     * left.
     */
    private boolean mRightWasSkipped;

    /**
     * True when the right is sorted and the left's single sort key is the same, which lets
     * nextLeft skip the left using a right value.
     */
    private final boolean mRightCompatibleSort;

    LoopJoin(ExecutionContext theExecutionContext,
             Operator theLeft,
             Operator theRight) {
        this(theExecutionContext, theLeft, theRight, false, null);
    }

    LoopJoin(ExecutionContext theExecutionContext,
             Operator theLeft,
             Operator theRight,
             boolean theOuter,
             Expression theCondition){
        super(theExecutionContext, theLeft, theRight, theRight.getVars(), theOuter, theCondition);
        mRightSortKey = theRight.getSortType().getSingleSortKey();
        mRightCompatibleSort = theRight.getSortType().isSorted()
                               && mRightSortKey == theLeft.getSortType().getSingleSortKey();
        mSkipTarget = mRightSortKey >= 0 ? theExecutionContext.getSolutionFactory()
                                                              .variables(Collections.singleton(mRightSortKey)).newSolution()
                                         : null;
    }

    @Override
    public JoinOp copyForArguments(Operator theLeft,
                                   Operator theRight,
                                   Expression theCondition,
                                   boolean theClose) {
        // The copy keeps this join's outer flag but takes the new children and condition; this
        // operator is closed only when theClose asks for it.
        JoinOp copy = new LoopJoin(mExecutionContext, theLeft, theRight, mIsOuter, theCondition);

        if (theClose) {
            closeNonRecursively();
        }

        return copy;
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {
        boolean isOuter = isOuter();

        // Gives "LoopJoin" for an inner join and "LoopJoin(outer=true, <condition>)" for an outer
        // one; the condition part is omitted when it is null.
        return "LoopJoin" + (isOuter ? "(outer=true" + (mCondition != null ? ", " + mCondition : "") + ")" : "");
    }

    /**
     * Advances mLeft, skipping ahead to the left solutions with the given value of mRightSortKey when possible,
     * and resets the right side for the new left solution.
     *
     * @param theSkipTarget the value of mRightSortKey to skip to, or 0 for no skipping
     * @return true if in postcondition we have a current left solution, otherwise false
     */
    private boolean nextLeft(long theSkipTarget) throws OperatorException {
        Solution aResult = null;
        mLeftWasAdded = mRightWasSkipped = false;
        // Outer joins must visit every left, so they always take the next left instead of
        // skipping.
        if (isOuter()) {
            aResult = mLeft.hasNext() ? mLeft.next() : null;
        }
        // Skipping is tried only when the next left's key value differs from the current one; if
        // they share the value, a plain next is already the correct step.
        if (aResult == null && theSkipTarget != 0 && mLeft.hasNext()
                && mCurrLeft.get(mRightSortKey) != mLeft.peek().get(mRightSortKey)) {
            //we can schedule a skipping advance to the first left with same value as first right.
            mSkipTarget.set(mRightSortKey, theSkipTarget);
            // If skipTo finds nothing, the loop below still scans whatever remains of the left.
            aResult = mLeft.skipTo(mSkipTarget) ? mLeft.next() : null;
        }
        while (aResult == null && mLeft.hasNext()) {
            //linear scan or last desperate try after optimized skipTo didn't find anything.
            aResult = mLeft.next();
        }
        mCurrLeft = aResult;
        boolean aFound = mCurrLeft != null;
        if (aFound) {
            // Every new left restarts the right side from its beginning.
            mRight.reset();

            if (mRightSortKey >= 0) {
                //Need to reset this here so that it holds the current mLeft even if we don't duplicate the right yet.
                mRightSortValue = mCurrLeft.get(mRightSortKey);
            }
        }
        return aFound;
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        // On the first call, and after reset or an outer emission, a left is fetched with no skip
        // target.
        if (mCurrLeft == null && !nextLeft(0)) {
            return endOfData();
        }
        Solution aRightEntry = null;
        while (true) {
            // The first right fetch for this left jumps straight to the left's key value, e.g. a
            // left value of 5 skips the right to its solutions keyed 5.
            if (mRightSortValue != 0 && !mRightWasSkipped) {
                mRightWasSkipped = true;

                mSkipTarget.set(mRightSortKey, mRightSortValue);
                aRightEntry = mRight.skipTo(mSkipTarget) ? mRight.next() : null;
                //if we didn't get anything in the skipdown then we're done for this mCurrLeft.
            }
            else {
                aRightEntry = mRight.hasNext() ? mRight.next() : null;
            }

            if (aRightEntry != null) {
                Solution aJoined = join(mCurrLeft, aRightEntry);
                if (aJoined != null) {
                    mLeftWasAdded = true;
                    return aJoined;
                }
            }
            // With a key, scanning continues while right entries still have the left's value;
            // without one the value stays 0 and the whole right side is scanned.
            if (aRightEntry != null && (mRightSortValue == 0 || aRightEntry.get(mRightSortKey) == mRightSortValue)) {
                //in this case, we haven't moved on to another level in the right's sort-order yet, and we'd like to try
                //with those right solns.
                continue;
            //else we're done for this mCurrLeft.
            }

            // Inner joins, and outer joins whose left already matched, move on to the next left.
            if (mLeftWasAdded || !isOuter()) {
                // The right entry's key value becomes the left skip target only for compatible
                // sorts; e.g. if the right stopped at 7 while the left had 5, the next left is
                // sought at 7.
                if (nextLeft(mRightCompatibleSort && aRightEntry != null ? aRightEntry.get(mRightSortKey) : 0)) {
                    continue;
                }
                else {
                    return endOfData();
                }
            }
            else {
                //optional to outer join with all unbounds
                return outer();
            }
        }
    }

    /**
     * Emits the current left unextended and clears it, so the following call fetches a fresh left.
     */
    private Solution outer() throws OperatorException {
        Solution aResult;
        aResult = mCurrLeft;
        mCurrLeft = null;
        return aResult;
    }

    @Override
    protected Solution computeSkipTo(Solution theSoln, Solution theBound) throws OperatorException {
        // If the current left already produced rows and the target is not past it, the ongoing
        // scan already covers the target, so normal iteration continues.
        if (mCurrLeft != null && mLeftWasAdded && mComparator.compare(theSoln, mCurrLeft) <= 0) {
            return computeNext();
        }

        // From here on the left jumps to the target and the right restarts; the flags are cleared
        // so the new left gets its own right skip.
        mLeftWasAdded = false;
        mRightWasSkipped = false;

        if (!mLeft.skipTo(theSoln, theBound)) {
            return endOfData();
        }

        mRight.reset();
        mCurrLeft = mLeft.next();

        if (mRightSortKey >= 0) {
            mRightSortValue = mCurrLeft.get(mRightSortKey);
        }

        return computeNext();
    }

    @Override
    protected void performReset() throws OperatorException {
        super.performReset();
        // Clearing the current left makes the next call start again from the first left.
        mCurrLeft = null;
    }
}
