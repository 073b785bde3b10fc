package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.MutableUnaryCount;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;

/**
 * An operator which scans a unary index order, matching a single term and an optional context.
 */
final class UnaryIndexScan extends AbstractScanOperator<MutableUnaryCount> {

    /**
     * The term
     */
    private final QueryTerm mVariable;
    private final Scan<UnaryCount> mScan;

    /**
     * Public entry point: chooses the single term that matches the unary order, then delegates to
     * the private constructor.
     */
    UnaryIndexScan(final ExecutionContext theExecutionContext, final IndexOrder theOrder,
                   final int theSortKey,
                   final QueryTerm theSubject, final QueryTerm thePredicate, final QueryTerm theObject,
                   final QueryTerm theContext,
                   final QuadContexts theNamedGraphs) {
        // Only one of subject, predicate and object is kept. The other two are ignored.
        this(theExecutionContext, theOrder, theSortKey, getTerm(theOrder, theSubject, thePredicate, theObject),
             theContext, theNamedGraphs);
    }

    private UnaryIndexScan(final ExecutionContext theExecutionContext, final IndexOrder theOrder,
                           final int theSortKey, final QueryTerm theTerm,
                           final QueryTerm theContext,
                           final QuadContexts theNamedGraphs) {
        // The skip target starts at the term's index when the term is constant, and at 0
        // otherwise, with a count of 0. getSkipTarget later overwrites the context or term slot in
        // place.
        super(theExecutionContext, SortType.by(theSortKey),
              IndexScanUtils.vars(theTerm, theContext),
              theContext,
              theOrder,
              theNamedGraphs,
              IndexScanUtils.determineSkipBy(theSortKey, theTerm, null, null, theContext),
              UnaryCounts.mutable(theTerm.isConstant() ? theTerm.getIndex() : 0L, 0L));
        // Must be assigned before createScan, because the scan reads mVariable when it decides
        // whether to filter and when it writes solutions.
        mVariable = theTerm;

        mScan = createScan(mExecutionContext.getSolutionFactory().variables(getVars(),
                                                                            setsMultiplicity())
                                            .newSolution());

        // Applies only when assertions are enabled, so it adds no cost otherwise.
        assert PlanUtil.isContextConsistentWithNamedGraphs(theContext, theNamedGraphs.included);
    }

    /**
     * Maps each unary order to the position it indexes. For example, S, SC and S_NOC all read the
     * subject. Any other order means this operator was built for a non-unary index.
     */
    private static QueryTerm getTerm(IndexOrder theOrder,
                                     QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject) {
        switch (theOrder) {
            case S:
            case SC:
            case S_NOC:
                return theSubject;
            case P:
            case PC:
            case P_NOC:
                return thePredicate;
            case O:
            case OC:
            case O_NOC:
                return theObject;
            default:
                throw new AssertionError("Invalid unary order: " + theOrder);
        }
    }

    UnaryIndexScan copyForTerm(final QueryTerm theFirst, final QueryTerm theContext) {
        return new UnaryIndexScan(mExecutionContext, mOrder, mSortType.getSingleSortKey(), theFirst, theContext, getNewActiveGraph(theContext));
    }

    /**
     * Returns the shared mSkipTarget, mutated in place, so callers must not keep it across calls.
     * Only the slot named by mSkipBy is updated: C sets the context and X sets the term. Any other
     * skip mode is rejected.
     */
    UnaryCount getSkipTarget(final Solution theSolution) {
        switch (mSkipBy) {
            case C:
                mSkipTarget.setContext(theSolution.get(mContextVar.getName()));
                break;
            case X:
                mSkipTarget.setX(theSolution.get(mVariable.getName()));
                break;
            default:
                throw createSkippingUnsupportedException();
        }
        return mSkipTarget;
    }

    private Scan<UnaryCount> createScan(final Solution theMutableSolution) {
        // the same variable in the term and the context position: only keep elements where both are equal
        if (mContextVar != null
            && !mContextVar.isConstant()
            && !mVariable.isConstant()
            && mContextVar.getName() == mVariable.getName()) {
            // Drops index entries whose term and context differ, so a pattern that binds one
            // variable to both positions yields only rows where the two values are the same.
            return new GenericFilteredScan<UnaryCount>(this::initIter,
                                                       u -> u.getX() == u.getContext(),
                                                       theMutableSolution) {

                @Override
                UnaryCount getSkipTarget(Solution theSolution) {
                    return UnaryIndexScan.this.getSkipTarget(theSolution);
                }

                @Override
                void set(UnaryCount theElement, Solution theSolution) {
                    theSolution.set(mVariable.getName(), theElement.getX());
                    theSolution.set(mContextVar.getName(), theElement.getContext());
                    theSolution.setMultiplicity(theElement.getCount());
                }
            };
        }
        return new Scan<UnaryCount>(this::initIter, theMutableSolution) {
            @Override
            UnaryCount getSkipTarget(Solution theSolution) {
                final UnaryCount aTarget = UnaryIndexScan.this.getSkipTarget(theSolution);

                // The context is checked here only in the unfiltered scan; the filtered scan above
                // returns the target without this check.
                checkContextOnSkipTarget();
                return aTarget;
            }

            @Override
            protected void set(UnaryCount theValue, Solution theSolution) {
                // A constant term has no variable to bind, so only variable positions are written.
                // The multiplicity always comes from the entry's count.
                if (!mVariable.isConstant()) {
                    theSolution.set(mVariable.getName(), theValue.getX());
                }
                if (mContextVar != null && !mContextVar.isConstant()) {
                    theSolution.set(mContextVar.getName(), theValue.getContext());
                }
                theSolution.setMultiplicity(theValue.getCount());
            }
        };
    }

    @Override
    public void accept(final OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public QueryTerm getSubject() {
        return mVariable;
    }

    @Override
    public QueryTerm getPredicate() {
        // A unary scan exposes its only term through getSubject, so the predicate and object are
        // always null.
        return null;
    }

    @Override
    public QueryTerm getObject() {
        return null;
    }

    @Override
    public IndexOrder getIndexOrder() {
        return mOrder;
    }

    @Override
    public String toString() {
        return "UnaryIndexScan(" + mVariable + (mContextVar == null ? "" : ", " + mContextVar) + ")";
    }

    /**
     * Counts are requested only when the reader actually holds this order; otherwise the builder
     * is told they are not required.
     */
    private SkippingIterator<UnaryCount> initIter() {
        IndexReader aReader = getReader();

        IteratorBuilder<UnaryCount> aBuilder = IteratorBuilder.create(getReader(),
                                                                      mOrder,
                                                                      aReader.getOrders().contains(mOrder)
                                                                      ? IteratorBuilder.CountsRequired.Yes
                                                                      : IteratorBuilder.CountsRequired.No,
                                                                      mExecutionContext.getMonitor());
        // A variable term passes its own index here. The iterator is also limited to the
        // operator's named graphs.
        aBuilder = aBuilder.first(mVariable.getIndex())
                           .contexts(mNamedGraphs);

        return aBuilder.iterator();
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        if (!mScan.hasNext()) {
            return endOfData();
        }

        return mScan.next();
    }

    @Override
    public Solution computeSkipTo(final Solution theSoln) throws OperatorException {
        // A null result means no solution at or after the target remains.
        final Solution aNext = mScan.skipTo(theSoln);

        if (aNext == null) {
            endOfData();
        }

        return aNext;
    }

    @Override
    protected void performReset() throws OperatorException {
        mScan.reset();
    }

    @Override
    public void close() {
        super.close();

        mScan.close();
    }
}
