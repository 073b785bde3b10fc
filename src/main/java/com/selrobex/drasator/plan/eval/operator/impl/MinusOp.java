package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.CloseableIterator;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BinaryOperator;
import com.selrobex.drasator.plan.eval.operator.MinusOperator;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.collect.Iterators;

public class MinusOp extends AbstractBinaryOperator implements MinusOperator {

    private SolutionTable mTable;
    private final SolutionTable.SolutionTableBuilderFactory<?> mTableBuilderFactory;

    final int[] mNonAssuredVars;

    @VisibleForTesting
    public MinusOp(final ExecutionContext theIndex,
                   final Operator theLeft,
                   final Operator theRight,
                   final int[] theNonAssuredVars,
                   final SolutionTable.SolutionTableBuilderFactory<?> theTableBuilderFactory) {
        // Output rows are left rows only, so the left sort order is kept.
        super(theIndex, theLeft, theRight, theLeft.getSortType());
        mTableBuilderFactory = theTableBuilderFactory;
        mNonAssuredVars = theNonAssuredVars;
    }

    @Override
    public String toString() {
        return "Minus";
    }

    @Override
    public final void close() throws OperatorException {
        // The buffered right table is released along with the children.
        AutoCloser.close(new AutoCloseable[]{mTable, () -> super.close()});
    }

    @Override
    public void closeNonRecursively() throws OperatorException {
        // Only the table is closed; the children stay open.
        AutoCloser.close(mTable);
    }

    /**
     * Make a copy of this minus operator for the given operands, reusing the current solution table when the right
     * operand is unchanged.
     */
    @Override
    public BinaryOperator copyForArguments(final Operator theLeft,
                                           final Operator theRight,
                                           final boolean theClose) {
        final MinusOp aOp = new MinusOp(mExecutionContext, theLeft, theRight, mNonAssuredVars, mTableBuilderFactory);
        // The table was built from this same right operand, so the copy shares it.
        if (theRight == mRight) {
            // reuse the solution table
            aOp.mTable = mTable;
            if (theClose) {
                // Only the superclass close runs here, leaving the shared table open for the copy.
                super.closeNonRecursively();
            }
        }
        else {
            if (theClose) {
                closeNonRecursively();
            }
        }
        return aOp;
    }

    /**
     * Create and buffer the solutions returned by the RHS of the minus operation.
     */
    SolutionTable buildSolutionTable() {
        Operator aRight = getRightArg();
        // The table builder is tied to a memory tracker registered for this operator, and the
        // whole right side is drained into it.
        OperationTracker tracker = addCanceller(
        		mExecutionContext.registerMemoryTracker(this));
        try (SolutionTable.SolutionTableBuilder aBuilder = 
        		mTableBuilderFactory.get(tracker)) {
            aRight.forEachRemaining(aBuilder::add);

            return aBuilder.build();
        }
    }

    @Override
    protected Solution computeSkipTo(Solution theSolution) throws OperatorException {
        // The left side is positioned before the table is built, so an exhausted left never reads
        // the right side.
        if (!mLeft.skipTo(theSolution)) {
            return endOfData();
        }

        // create the full buffer for right
        if (mTable == null) {
            mTable = buildSolutionTable();
        }

        Solution aLeft = mLeft.next();
        if (!existsOnTheRight(aLeft, mTable, mNonAssuredVars)) {
            return aLeft;
        }

        // If that row is removed, plain iteration continues from the current left position.
        return computeNext();
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        // populate the table if we don't have it already
        if (mTable == null) {
            mTable = buildSolutionTable();
        }

        // in the case of negation, we are looking only on the left and discarding anything that is found on the right
        while (mLeft.hasNext()) {
            final Solution aSoln = mLeft.next();
            if (!existsOnTheRight(aSoln, mTable, mNonAssuredVars)) {
                return aSoln;
            }
        }

        // nothing more to return
        return endOfData();
    }

    /**
     * Determines if there is a solution that is compatible with the given one from the table.
     */
    public static boolean existsOnTheRight(Solution theLeftSolution,
                                           SolutionTable theRightSolutions,
                                           int[] theNonAssuredVariables) throws OperatorException {
        // The iterator of compatible right rows is closed once the check returns.
        try (CloseableIterator<Solution> aRightSolutions = theRightSolutions.compatibleWith(theLeftSolution)) {
            return existsOnTheRight(theLeftSolution, aRightSolutions, theNonAssuredVariables);
        }
    }

    /**
     * Determine if any of the remaining (compatible) solutions on the right are "incompatible" based on the possibly unbound variables.
     */
    public static boolean existsOnTheRight(Solution theLeftSolution,
                                           CloseableIterator<Solution> theRightSolutions,
                                           int[] theNonAssuredVariables) throws OperatorException {
        // With every variable assured, any compatible right row removes the left row.
        if (theNonAssuredVariables.length == 0) {
            // if all the variables are assured, the only valid solutions are those found during the skip, so if the returned solution list is not empty, we are done
            return theRightSolutions.hasNext();
        }
        else {
            // at least one variable could not be assured so there may be some valid solutions that we cannot create from the skip so we have to check each potential one
            return Iterators.any(theRightSolutions, theRightSoln -> {
                for (int aVar : theNonAssuredVariables) {
                    // an unbound left variable cannot conflict with the right
                    long aLeftVal = theLeftSolution.get(aVar);
                    if (aLeftVal != 0L) {
                        // an unbound right variable cannot conflict either; bound values must match
                        long aRightVal = theRightSoln.get(aVar);
                        if (aRightVal != 0L && aRightVal != aLeftVal) {
                            return false;
                        }
                    }
                }

                return true;
            });
        }
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @VisibleForTesting
    SolutionTable getSolutionTable() {
        return mTable;
    }
}
