/*
 * Streams solutions from its argument and replaces values of selected variables with their
 * canonical ids from an equality index connection. The variables to rewrite are fixed at
 * construction as a boolean array indexed by variable, built from the argument's bound variables
 * minus an ignore set. For unsorted input each solution is rewritten as it arrives; for input
 * sorted on a single key, a rewritten value can sort later, so such solutions wait in a priority
 * queue until the peeked input passes them. Skipping walks the input and the equality index
 * together to find rows whose raw value lies before the target but whose canonical value reaches
 * it, and close also closes the connection.
 */
package com.selrobex.drasator.reasoning.equality;

import com.selrobex.common.collect.PeekingSkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.common.collect.UpdatablePriorityQueue;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BindsVariables;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ReasoningOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;
import com.selrobex.drasator.plan.eval.operator.impl.AbstractUnaryOperator;
import com.selrobex.drasator.reasoning.ReasonerConnection;

import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Ordering;

/**
 * Apply canonicalization to the results of the input operator
 */
final class CanonicalizeOperator extends AbstractUnaryOperator implements ReasoningOperator {

    private final EqualityIndexConnection mEqualityIndexConnection;

    /**
     * Tracks which variables should be canonicalized.  The index of the variable in the input solution is taken as
     * the index into this array to determine whether the solution's value should be canonicalized or not.
     */
    private final boolean[] mCanonicalize;

    /**
     * End-of-input sentinel with the sort key at Long.MAX_VALUE, compared by reference in
     * computeSortedNext; null unless the sort is over a single column.
     */
    private final Solution mMaxSolution;
    /**
     * Canonicalized copies that sort after the input solution they came from, held in comparator
     * order until the input catches up.
     */
    private final UpdatablePriorityQueue<Solution> mCanonicalQueue;
    /**
     * Input solution peeked but not yet returned or queued; null means nothing is peeked.
     */
    private Solution mNextNonCanonical;
    /**
     * Reused output buffer: canonicalize writes every solution into this one object, so results
     * must be copied before being stored.
     */
    private Solution mCanonicalSolution;
    /**
     * Reused skip target that carries only the sort key, kept apart from the sentinel.
     */
    private final Solution mSkipSolution;

    /**
     * Reused probe for seeking the equality iterator by id.
     */
    private final MutableEqualityTuple mSkipTuple;

    /**
     * True when the index is empty or a skip found no tuple at or after a raw id, letting later
     * skips go straight to the input.
     */
    private boolean mEqualityIndexExhausted;

    /**
     * Opens its own equality index connection from the reasoner connection.
     */
    CanonicalizeOperator(final ExecutionContext theContext, final Operator theArg, final Set<Integer> theIgnoreVars) {
        this(theContext,
             theArg,
             theIgnoreVars,
             theContext.getConnection()
                       .as(ReasonerConnection.class)
                       .get()
                       .openEqualityIndexConnection());
    }

    /**
     * Canonicalizes every bound variable, using the given connection.
     */
    CanonicalizeOperator(final ExecutionContext theContext,
                         final Operator theArg,
                         final EqualityIndexConnection theEqualityIndexConnection) {
        this(theContext, theArg, ImmutableSet.of(), theEqualityIndexConnection);
    }

    private CanonicalizeOperator(final ExecutionContext theContext,
                                 final Operator theArg,
                                 final Set<Integer> theIgnoreVars,
                                 final EqualityIndexConnection theEqualityIndexConnection) {
        this(theContext,
             theArg,
             getCanonicalizeVariables(theArg, theIgnoreVars),
             theEqualityIndexConnection);
    }

    /**
     * Look through the variables we're binding and determine an array of which variables should and shouldn't be canonicalized.
     */
    private static boolean[] getCanonicalizeVariables(final Operator theArg, final Set<Integer> theIgnoreVars) {
        Set<Integer> aBindVars = ((BindsVariables) theArg).getBoundVars();

        // Sized to the largest bound variable plus one; e.g. bound {2,5} with ignore {5} gives
        // length 6 with only index 2 true, and no bound variables give an empty array.
        final boolean[] aCanonicalizeVars = !aBindVars.isEmpty() ? new boolean[1 + Ordering.<Integer>natural().max(aBindVars)] : new boolean[]{};

        aBindVars.forEach(theVarIndex -> aCanonicalizeVars[theVarIndex] = !theIgnoreVars.contains(theVarIndex));

        return aCanonicalizeVars;
    }

    private CanonicalizeOperator(final ExecutionContext theContext, final Operator theArg, final boolean[] theVarBitArray, final EqualityIndexConnection theEqualityIndexConnection) {
        super(theContext, theArg, theArg.getSortType());

        Preconditions.checkArgument(theArg instanceof BindsVariables,
                                    "Operator should implement %s: %s",
                                    BindsVariables.class,
                                    theArg);

        SolutionFactory<?> aSolutionFactory = theContext.getSolutionFactory();

        mEqualityIndexConnection = theEqualityIndexConnection;
        // With an empty index no value can change.
        mEqualityIndexExhausted = mEqualityIndexConnection.size() == 0;

        mCanonicalQueue = new UpdatablePriorityQueue<>(comparator());

        mCanonicalSolution = aSolutionFactory.variables(theArg.getVars()).newSolution();

        mCanonicalize = theVarBitArray;

        // Only allow this optimization if the sort type is over a single column
        int aSortKey = getSortType().getSingleSortKey();
        // A negative key means there is no single sort column, and both helpers stay null.
        if (aSortKey >= 0) {
            mMaxSolution = aSolutionFactory.variables(Collections.singleton(aSortKey)).newSolution();
            mSkipSolution = mMaxSolution.copy();
            mMaxSolution.set(aSortKey, Long.MAX_VALUE);
        }
        else {
            mSkipSolution = null;
            mMaxSolution = null;
        }

        mSkipTuple = EqualityTuples.mutable(0,0);
    }

    @Override
    public AbstractUnaryOperator copyForArgument(final Operator theArg) {
        // The copy shares this operator's variable array and equality index connection.
        return new CanonicalizeOperator(mExecutionContext, theArg, mCanonicalize, mEqualityIndexConnection);
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        checkCanceled();

        final Operator aArg = getArg();
        // Unsorted input needs no reordering, so each solution is rewritten and returned at once.
        if (!getSortType().isSorted()) {
            if (aArg.hasNext()) {
                return canonicalize(aArg.next());
            }
            else {
                return endOfData();
            }
        }

        // Initialize the peeked "non-canonical solution", which
        // is the first solution from the input operator that may
        // contain equalities to solutions that were not in its result set
        if (mNextNonCanonical == null) {
            mNextNonCanonical = getNextNonCanonical(aArg);
        }

        return computeSortedNext(aArg);
    }

    private Solution computeSortedNext(Operator aArg) throws OperatorException {
        Comparator<Solution> aSolutionComparator = comparator();
        // Solutions are added to canonical queue when the canonicalization of their non-canonical counterpart
        // was greater than their non-canonical counterpart.  Therefore, we can assume that everything in
        // canonical queue is in order _except_ this new thing.
        while(mCanonicalQueue.isEmpty() || aSolutionComparator.compare(mCanonicalQueue.peek(), mNextNonCanonical) >= 0) {
            // Input is exhausted and nothing queued sorts before the sentinel, so the stream ends.
            if (mNextNonCanonical == mMaxSolution) {
                return endOfData();
            }

            final Solution aSolution = canonicalize(mNextNonCanonical);
            if (aSolutionComparator.compare(aSolution, mNextNonCanonical) == 0) {
                // This solution was already in sort order, so it's currently canonical and also was
                // canonical in its non-canonical form.  So we can just return it.
                mNextNonCanonical = null;
                return aSolution;
            }

            // mNextNonCanonical is not in sort order, so get the next element from the input arg and put the normalized version in the queue
            mNextNonCanonical = getNextNonCanonical(aArg);
            // With an empty queue and a rewritten value not past the new peeked input, the buffer
            // can be returned without copying.
            if (mCanonicalQueue.isEmpty() && aSolutionComparator.compare(aSolution, mNextNonCanonical) <= 0) {
                return aSolution;
            }
            else {
                // Copy because normalized solution is reused
                mCanonicalQueue.add(aSolution.copy());
            }
        }
        // The loop exits only when the queue head sorts before the peeked input, so the head is
        // the smallest pending solution.
        return mCanonicalQueue.remove();
    }

    private Solution getNextNonCanonical(final Operator theOp) throws OperatorException {
        // The sentinel stands for exhausted input.
        return theOp.hasNext() ? theOp.next() : mMaxSolution;
    }

    private Solution canonicalize(final Solution theInput) throws OperatorException {
        theInput.forEach(theCursor -> {
            try {
                long aVal = theCursor.valueID;
                // Variables beyond the array or marked false are written unchanged.
                if (mCanonicalize.length > theCursor.name && mCanonicalize[theCursor.name]) {
                    // A value without an id is looked up in the execution context's mappings
                    // first.
                    if (aVal == 0 && theCursor.value != null) {
                        aVal = mExecutionContext.getMappings().getID(theCursor.value);
                    }
                    // Only positive ids are looked up in the equality index; others keep the
                    // original valueID.
                    aVal = aVal > 0 ? mEqualityIndexConnection.getCanonical(aVal) : theCursor.valueID;

                    if (aVal != theCursor.valueID) {
                        // unset the value, so we don't have to write it if we don't have to
                        theCursor.value = null;
                        theCursor.valueID = aVal;
                    }
                }

                // Every variable, changed or not, goes into the shared mCanonicalSolution, so the
                // returned object is overwritten by the next call.
                mCanonicalSolution.writeVariable(theCursor);
            }
            catch (IndexException e) {
                throw new OperatorException(e);
            }
        });

        return mCanonicalSolution;
    }

    private Solution skipToNonCanonical(Operator theOp, long theTarget) throws OperatorException {
        mSkipSolution.set(getSortType().getSingleSortKey(), theTarget);

        // When the input has nothing at or after the target, the sentinel is returned.
        return !theOp.skipTo(mSkipSolution) ? mMaxSolution : theOp.next();
    }

    @Override
    public Solution computeSkipTo(final Solution theTargetSoln) throws OperatorException {
        Preconditions.checkState(mSortType.isSorted(), "Cannot skip in unsorted operators");
        Comparator<Solution> aComparator = comparator();
        int aSortVar = getSortType().getSingleSortKey();

        long aTarget = theTargetSoln.get(aSortVar);

        // Queued solutions before the target are dropped; the queue order means removal stops at
        // the first one at or past it.
        while(!mCanonicalQueue.isEmpty()) {
            Solution aMinCanonical = mCanonicalQueue.peek();
            int aCmp = aComparator.compare(aMinCanonical, theTargetSoln);
            if (aCmp >= 0) {
                break;
            }
            else {
                mCanonicalQueue.remove();
            }
        }

        final Operator aArg = getArg();
        // Once the index holds no entries at or above a raw id, those raw values cannot move, so
        // the input is skipped straight to the target unless the peeked solution already reaches
        // it.
        if (mEqualityIndexExhausted) {
            if (mNextNonCanonical == null || aComparator.compare(mNextNonCanonical, theTargetSoln) < 0) {
                mNextNonCanonical = skipToNonCanonical(aArg, aTarget);
            }
        }
        else {
            if (mNextNonCanonical == null) {
                mNextNonCanonical = getNextNonCanonical(aArg);
            }

            // A fresh index iterator is opened for each skip and closed by try-with-resources.
            try (PeekingSkippingIterator<EqualityTuple> mEqualityIterator = SkippingIterators.peekingIterator(mEqualityIndexConnection.iterator())) {
                EqualityTuple aEqTuple = null;

                long aNonCanonical;
                // Walks input rows whose raw sort value is below the target, looking for any whose
                // canonical value lands at or past it.
                while((aNonCanonical = mNextNonCanonical.get(aSortVar)) < aTarget){
                    // The index is sought again only when the current tuple lies before the raw
                    // value, so one tuple serves every raw value up to its id.
                    if (aEqTuple == null || aEqTuple.getID() < aNonCanonical) {
                        mSkipTuple.setID(aNonCanonical);
                        aEqTuple = mEqualityIterator.skipTo(mSkipTuple) ? mEqualityIterator.next() : null;

                        mEqualityIndexExhausted = aEqTuple == null;
                    }

                    // A raw value with no matching tuple is its own canonical value.
                    long aCanonical = (aEqTuple != null && aEqTuple.getID() == aNonCanonical) ? aEqTuple.getCanonical() : aNonCanonical;
                    // A plain skip would lose these rows, so every input row with this raw value
                    // is canonicalized and a copy queued; e.g. target 10 and raw 4 with canonical
                    // 12 queues all rows with x=4.
                    if (aCanonical >= aTarget) {
                        while (mNextNonCanonical != null) {
                            Solution aCanonicalSoln = canonicalize(mNextNonCanonical);
                            mCanonicalQueue.add(aCanonicalSoln.copy());
                            mNextNonCanonical = aArg.hasNext() && aArg.peek().get(aSortVar) == aNonCanonical ? aArg.next() : null;
                        }
                    }

                    // The next place to look is the smaller of the target and the next index id
                    // above this raw value, jumping past raw values with no entry; e.g. raw 4,
                    // next tuple id 7, target 10 skips the input to 7.
                    long aNextID = mEqualityIndexExhausted ? aTarget
                                : aEqTuple.getID() > aNonCanonical ? aEqTuple.getID()
                                : mEqualityIterator.hasNext() ? mEqualityIterator.peek().getID() : aTarget;

                    mNextNonCanonical = skipToNonCanonical(aArg, Math.min(aTarget, aNextID));
                }
            }
        }

        // Queued and peeked solutions are then merged in order by computeSortedNext.
        return computeSortedNext(aArg);
    }

    @Override
    public void close() throws OperatorException {
        super.close();
        // The equality index connection is closed after the superclass has closed.
        mEqualityIndexConnection.close();
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public String toString() {
        return "Canonicalize" + getVars();
    }

    @Override
    protected void performReset() throws OperatorException {
        super.performReset();
        mCanonicalQueue.clear();
        mNextNonCanonical = null;
        // Exhaustion is recomputed from the index size, as in the constructor.
        mEqualityIndexExhausted = mEqualityIndexConnection.size() == 0;
    }

    @Override
    public Set<Integer> getBoundVars() {
        // Reports the argument's bound variables.
        return ((BindsVariables)getArg()).getBoundVars();
    }
}
