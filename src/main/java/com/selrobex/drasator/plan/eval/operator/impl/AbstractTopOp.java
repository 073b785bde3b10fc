/*
 * Streams the distinct node ids found in the index for the given contexts, optionally kept only if
 * a filter accepts them, as solutions that bind the term variable and, when it is a variable, the
 * context variable. The index iteration is built lazily on the first computeNext or computeSkipTo
 * call and then shared by next, skip, reset and close. Skipping works on solutions by turning each
 * one back into a UnaryCount and comparing with the index's own comparator. Every solution
 * returned is the same reused object, overwritten on each step.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.carrotsearch.hppc.LongSet;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopedDataset;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.BindsVariables;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.UnaryOperator;
import com.selrobex.drasator.plan.filter.Expressions;
import com.google.errorprone.annotations.MustBeClosed;

import java.util.Comparator;
import java.util.Set;
import java.util.function.Function;
import java.util.function.LongPredicate;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Produce the unique values present in the specified graphs.
 * <p>
 * If the optional contexts parameter was also specified, then only values which
 * appear in those contexts would be returned.
 * </p>
 */
public abstract class AbstractTopOp extends AbstractUnaryOperator implements UnaryOperator, BindsVariables {

    /**
     * Sentinel compared by reference in initIteration, so an unfiltered operator passes no filter
     * to the index at all.
     */
    private static final LongPredicate ALWAYS_TRUE = l -> true;

    /**
     * Null until the first computeNext or computeSkipTo; performReset and close both allow for it
     * still being null.
     */
    private SkippingIterator<Solution> mSolutionIteration;

    protected final LongPredicate mFilter;
    protected final QueryTerm mTerm;
    protected final QueryTerm mContextTerm;
    protected final QuadContexts mContexts;

    private final ImmutableSet<Integer> mVars;

    /**
     * Constructor
     * @param theExecCxt the execution context
     * @param theTerm the term to produce the unique values of
     * @param theContextTerm the term representing the context of the operation
     * @param theContexts the contexts to restrict the values to (optional)
     * @param theFilter the predicate to use to test if an id can be produced by this operator
     */
    protected AbstractTopOp(final ExecutionContext theExecCxt,
                            final QueryTerm theTerm,
                            final QueryTerm theContextTerm,
                            final QuadContexts theContexts,
                            final LongPredicate theFilter) {
        // The argument is a SingletonOp; output is sorted by the term's variable, or unsorted when
        // the term is a constant.
        super(theExecCxt,
              new SingletonOp(theExecCxt),
              theTerm.isConstant() ? SortType.UNSORTED : SortType.by(theTerm.getName()));
        mFilter = theFilter;
        mTerm = theTerm;
        mContextTerm = theContextTerm;
        mContexts = theContexts;
        
        // Only non-constant terms become variables, e.g. a variable term with a constant or null
        // context term gives a one-element set, and both terms as variables give two.
        ImmutableSet.Builder<Integer> aBuilder = ImmutableSet.builder();
        if (mTerm.isVariable()) {
            aBuilder.add(mTerm.getName());
        }
        if (mContextTerm != null && !mContextTerm.isConstant()) {
            aBuilder.add(mContextTerm.getName());
        }
        mVars = aBuilder.build();
    }

    /**
     * Constructor
     * @param theExecCxt the execution context
     * @param theTerm the term to produce the unique values of
     * @param theContextTerm the term representing the context of the operation
     * @param theScopedDataset the mapping information from prefixed dataset to transformed dataset
     * @param theFilterElements (optional) IRI ids to filter values by
     */
    protected AbstractTopOp(final ExecutionContext theExecCxt,
                            final QueryTerm theTerm,
                            final QueryTerm theContextTerm,
                            final ScopedDataset theScopedDataset,
                            final LongSet theFilterElements) {
        // A null filter set maps to the ALWAYS_TRUE instance itself, which is how initIteration
        // later recognizes the unfiltered case.
        this(theExecCxt,
                theTerm,
                theContextTerm,
                theScopedDataset.translate(theExecCxt.getMappings()),
                theFilterElements == null
                        ? ALWAYS_TRUE
                        : IndexUtils.getIRIFilter(theExecCxt.getMappings(), theFilterElements));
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
        return "Top(" + (mTerm.isConstant() ? mTerm.getValue() : mTerm.getName()) + ")";
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        if (mSolutionIteration == null) {
            mSolutionIteration = initIteration();
        }
        return (mSolutionIteration.hasNext() ? mSolutionIteration.next() : endOfData());
    }

    @Override
    public Solution computeSkipTo(Solution theSoln) throws OperatorException {
        if (mSolutionIteration == null) {
            mSolutionIteration = initIteration();
        }
        // skipTo returns false when no entry lies at or past the target; then null is returned
        // rather than endOfData().
        return (mSolutionIteration.skipTo(theSoln)) ? mSolutionIteration.next() : null;
    }

    @Override
    protected void performReset() throws OperatorException {
        if (mSolutionIteration != null) {
            // An iteration that was never started has nothing to rewind; it will be created fresh
            // on the next call.
            mSolutionIteration.reset();
        }
    }

    @Override
    public void close() throws OperatorException {
        // The iteration is closed after super.close() even if that throws; a null resource is
        // skipped by try-with-resources.
        try (SkippingIterator<?> ignore = mSolutionIteration) {
            super.close();
        }
    }

    @MustBeClosed
    private SkippingIterator<Solution> initIteration() throws OperatorException {
        assert mSolutionIteration == null;
        // This single solution is shared by every result; each step overwrites it, so a caller
        // must copy one to keep it.
        Solution reusable = mExecutionContext.getSolutionFactory().variables(getVars()).newSolution();
        SkippingIterator<UnaryCount> nodes = IndexUtils.nodes(getReader(),
                mContexts,
                mFilter == ALWAYS_TRUE ? null : mFilter,
                mContextTerm,
                mExecutionContext.getMonitor());
        // A constant term is found by skipping to the first entry whose value is at or above the
        // term's index (context 0 as the lower bound), then keeping only entries whose value
        // equals it; e.g. index 42 yields one row per context holding 42.
        if (mTerm.isConstant()) {
            UnaryCount uc = UnaryCounts.create(mTerm.getIndex(), 0L);
            if (nodes.skipTo(uc)) {
                return transform(SkippingIterators.filter(nodes, n -> n.getX() == mTerm.getIndex()), reusable);
            }
            else {
                // The node iterator is not handed on in this branch, so it is closed here before
                // an empty iterator is returned.
                nodes.close();
                return SkippingIterators.emptyIterator();
            }
        }
        else {
            return transform(nodes, reusable);
        }
    }

    @MustBeClosed
    private SkippingIterator<Solution> transform(SkippingIterator<UnaryCount> theTriples, Solution solution) {
        Function<Solution, UnaryCount> aInverse = inverse();
        // Passing the inverse and a comparator built from it lets skipTo on solutions be carried
        // out on the underlying UnaryCount iterator.
        return SkippingIterators.transform(theTriples,
                solutionTransformer(solution),
                aInverse,
                getComparator(theTriples.comparator(), aInverse));
    }

    /**
     * Return the function which transforms an {@link UnaryCount} into a {@link Solution}.
     */
    private Function<UnaryCount, Solution> solutionTransformer(Solution theSolution) {
        if (mTerm.isConstant()) {
            if (Expressions.isVariable(mContextTerm)) {
                // A constant term binds no variable of its own, so only the context, when it is a
                // variable, is written into the solution.
                return triple -> {
                    theSolution.set(mContextTerm.getName(), triple.getContext());
                    return theSolution;
                };
            }
            else {
                // Nothing is bound, so each matching entry yields the same unchanged solution, one
                // row per match.
                return triple -> theSolution;
            }
        }
        else {
            int aVarName = mTerm.getName();
            if (mContextTerm == null || mContextTerm.isConstant()) {
                return solutionTransformer(theSolution, aVarName);
            }
            else {
                // With a variable context each row binds both the value and its context, so the
                // same value can appear once per context.
                return solutionTransformer(theSolution, aVarName, mContextTerm.getName());
            }
        }
    }

    private Function<UnaryCount, Solution> solutionTransformer(final Solution theSolution,
                                                               final int aVarName) {
        return triple -> {
            theSolution.set(aVarName, triple.getX());
            return theSolution;
        };
    }

    private Function<UnaryCount, Solution> solutionTransformer(final Solution theSolution,
                                                               final int aVarName,
                                                               final int aContextVarName) {
        return triple -> {
            theSolution.set(aVarName, triple.getX());
            theSolution.set(aContextVarName, triple.getContext());
            return theSolution;
        };
    }

    /**
     * Return the function used to inverse the transformation for comparator
     */
    private Function<Solution, UnaryCount> inverse() {
        int aVarName = mTerm.getName();

        if (mContextTerm == null || mContextTerm.isConstant()) {
            return inv(aVarName);
        }
        else {
            return inv(aVarName, mContextTerm.getName());
        }
    }

    private Function<Solution, UnaryCount> inv(int theVarName) {
        // Rebuilds a UnaryCount from the bound value so the index comparator can order solutions;
        // the context slot is -1L when no context variable exists.
        return theSolution -> UnaryCounts.create(theSolution.get(theVarName), 1L, -1L);
    }

    private Function<Solution, UnaryCount> inv(int theVarName, int theContextVar) {
        // The context is read back from the solution so ordering and skipping respect both value
        // and context.
        return theSolution -> UnaryCounts.create(theSolution.get(theVarName), 1L, theSolution.get(theContextVar));
    }

    /**
     * Wrap the given comparator by transforming the solutions which are being compared.
     */
    private static Comparator<Solution> getComparator(Comparator<UnaryCount> theCmp,
                                                      Function<Solution, UnaryCount> theInverse) {
        // Each comparison applies the inverse to both sides, building two new UnaryCount objects
        // per call.
        return (o1, o2) -> theCmp.compare(theInverse.apply(o1), theInverse.apply(o2));
    }
}
