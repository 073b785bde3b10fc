/*
 * Evaluates a triple pattern against a two-position index, which may also carry a context, and
 * yields solutions whose multiplicity is each index entry's count. The public constructor maps
 * subject, predicate and object onto the index's first and second positions through getQueryTerm.
 * It then picks a Scan strategy: a SameVarBinaryScan that filters rows when one variable recurs in
 * several positions, or one of eight plain scans chosen by which positions carry a non-negative
 * name. Scans pull rows from initIter and, when skipping, fill the shared mSkipTarget, whose
 * constant positions the private constructor sets once. computeNext, computeSkipTo, performReset
 * and close all delegate to that scan.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.BinaryCount;
import com.selrobex.drasator.index.BinaryCounts;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.MutableBinaryCount;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.ReadOptions;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * An {@link com.selrobex.drasator.plan.eval.operator.Operator} which supports scans on the "binary" indexes.
 */
public final class BinaryIndexScan extends AbstractScanOperator<MutableBinaryCount> {

    /**
     * Orders whose keys go to the iterator builder swapped: initIter passes the second term's
     * index as the builder's first key and the first term's index as its second. For SO,
     * getQueryTerm makes the first term the object and the second the subject, so the builder gets
     * subject then object.
     */
    public static final Set<IndexOrder> REVERTED_INDEXES = Sets.immutableEnumSet(IndexOrder.SO,
                                                                                IndexOrder.OS,
                                                                                IndexOrder.SOC,
                                                                                IndexOrder.OSC,
                                                                                IndexOrder.SO_NOC,
                                                                                IndexOrder.OS_NOC);

    /**
     * Terms for the index's two positions as chosen by getQueryTerm from the order; their constant
     * indexes seed mSkipTarget at construction and bind the builder's keys in initIter.
     */
    final QueryTerm mFirstVar;
    final QueryTerm mSecondVar;

    /**
     * The strategy doing the real iteration, assigned by the public constructor or by
     * copyForTerms; next, skip, reset and close all go through it.
     */
    private Scan<BinaryCount> mScan;

    /**
     * Create a new input tuple scanner over the specified the store, order, and scan bindings.
     *
     * @param theOrder   the store order.
     * @param theSubject the subject query term.
     * @param thePredicate   the predicate query term.
     * @param theObject      the object query term.
     * @throws OperatorException
     */
    public BinaryIndexScan(ExecutionContext theExecutionContext,
                           IndexOrder theOrder,
                           int theSortKey,
                           QueryTerm theSubject,
                           QueryTerm thePredicate,
                           QueryTerm theObject,
                           QueryTerm theContextVar,
                           QuadContexts theNamedGraphs) throws OperatorException {
        this(theExecutionContext,
             theOrder,
             theSortKey,
             getQueryTerm(1, theOrder, theSubject, thePredicate, theObject),
             getQueryTerm(2, theOrder, theSubject, thePredicate, theObject),
             theContextVar,
             theNamedGraphs);
        // This must follow this(...), because createScan reads mFirstVar, mSecondVar and
        // mContextVar, which the private constructor assigns. Subject, predicate and object are
        // still passed so that a variable repeated across all three can be found.
        mScan = createScan(theSubject, thePredicate, theObject, theContextVar);
    }

    private BinaryIndexScan(ExecutionContext theExecutionContext,
                            IndexOrder theOrder,
                            int theSortKey,
                            QueryTerm theFirstVar,
                            QueryTerm theSecondVar,
                            QueryTerm theContextVar,
                            QuadContexts theNamedGraphs) throws OperatorException {
        // The skip-by position is derived from the sort key, the two index terms and the context,
        // with null for the missing third term. The mutable skip target is reused by every skip,
        // and its constant positions are filled below.
        super(theExecutionContext,
              SortType.by(theSortKey),
              IndexScanUtils.vars(theFirstVar, theSecondVar, theContextVar),
              theContextVar,
              theOrder,
              theNamedGraphs,
              IndexScanUtils.determineSkipBy(theSortKey,
                                             theFirstVar,
                                             theSecondVar,
                                             null,
                                             theContextVar),
              BinaryCounts.mutable(0, 0, 0));

        // Throws IllegalStateException when the context term disagrees with the included named
        // graphs under PlanUtil's check.
        Preconditions.checkState(PlanUtil.isContextConsistentWithNamedGraphs(mContextVar, theNamedGraphs.included),
                                 "context variable value and the set of named graphs are not consistent.");

        mFirstVar = theFirstVar;
        mSecondVar = theSecondVar;

        // Constant positions never change between skips, so they are written into the skip target
        // once; the getSkipTarget methods later overwrite only the positions tied to mSkipBy.
        if (mFirstVar.isConstant()) {
            mSkipTarget.setX(mFirstVar.getIndex());
        }
        if (mSecondVar.isConstant()) {
            mSkipTarget.setY(mSecondVar.getIndex());
        }
        if (mContextVar != null && mContextVar.isConstant()) {
            mSkipTarget.setContext(mContextVar.getIndex());
        }
    }

    /**
     * Picks the term for index position 1 or 2 by the order's pair of triple positions, not by
     * letter order, with the C and _NOC variants following their base pair. SP and PS give subject
     * then predicate, SO and OS give object then subject, and PO and OP give predicate then
     * object. For example, OSC with position 1 returns theObject. Any other order throws
     * AssertionError.
     */
    public static QueryTerm getQueryTerm(int thePosition, IndexOrder theOrder, QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject) {
        assert (thePosition == 1 || thePosition == 2);
        switch (theOrder) {
            case SP:
            case SPC:
            case SP_NOC:
            case PS:
            case PSC:
            case PS_NOC:
                return (thePosition == 1) ? theSubject : thePredicate;
            case SO:
            case SOC:
            case SO_NOC:
            case OS:
            case OSC:
            case OS_NOC:
                return (thePosition == 1) ? theObject : theSubject;
            case PO:
            case POC:
            case PO_NOC:
            case OP:
            case OPC:
            case OP_NOC:
                return (thePosition == 1) ? thePredicate : theObject;
            default:
                throw new AssertionError("Invalid binary order: " + theOrder);
        }
    }

    /**
     * Builds a scan of the same order and sort key over new terms, with the named graphs
     * recomputed from the new context. A same-variable scan stays one, its set flags taken from
     * which new terms are not constant; otherwise the plain scan kind is picked from the new
     * terms' names.
     */
    BinaryIndexScan copyForTerms(QueryTerm theFirst, QueryTerm theSecond, QueryTerm theContext) {

        BinaryIndexScan aNewScan = new BinaryIndexScan(mExecutionContext,
                                                       mOrder,
                                                       mSortType.getSingleSortKey(),
                                                       theFirst,
                                                       theSecond,
                                                       theContext,
                                                       getNewActiveGraph(theContext));
        aNewScan.mScan = mScan instanceof SameVarBinaryScan
                         ? new SameVarBinaryScan(!theFirst.isConstant(),
                                                 !theSecond.isConstant(),
                                                 theContext != null && !theContext.isConstant())
                         : createScan(theFirst, theSecond, theContext);

        return aNewScan;
    }

    /**
     * Chooses SameVarBinaryScan when any non-constant term shares its name with another of
     * subject, predicate, object or context; a pattern like ?x :p ?x matches through subject and
     * object. Its flags come from mFirstVar and mSecondVar, which are already assigned by this
     * point. With no repetition, the choice falls to the plain scans over the two index terms and
     * the context.
     */
    private Scan<BinaryCount> createScan(QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject, QueryTerm theContext) throws OperatorException {
        boolean aSetContext = theContext != null && !theContext.isConstant();
        if ((!theSubject.isConstant() && (theSubject.getName() == thePredicate.getName() ||
                                          theSubject.getName() == theObject.getName()  ||
                                          (theContext != null && theSubject.getName() == theContext.getName()))) ||
                (!thePredicate.isConstant() && (thePredicate.getName() == theSubject.getName() ||
                                                thePredicate.getName() == theObject.getName()     ||
                                                (theContext != null && thePredicate.getName() == theContext.getName()))) ||
                (!theObject.isConstant() && (theObject.getName() == theSubject.getName() ||
                                             theObject.getName() == thePredicate.getName()   ||
                                             (theContext != null && theObject.getName() == theContext.getName()))) ||
                ((theContext != null && !theContext.isConstant()) && (theContext.getName() == theSubject.getName() ||
                                                                      theContext.getName() == thePredicate.getName()   ||
                                                                      theContext.getName() == theObject.getName()))) {
            // Some of the same vars are used in different positions in the scan. This is a little harder than the normal
            // index scan since we need to be a little more careful about how we skip over results and how we set values.
            return new SameVarBinaryScan(!mFirstVar.isConstant(),
                                         !mSecondVar.isConstant(),
                                         aSetContext);
        }
        else {
            return createScan(mFirstVar, mSecondVar, mContextVar);
        }
    }

    /**
     * Picks one of eight plain scans by which of first, second and context have a non-negative
     * name, and binds only those positions. For example, first name 3, second -1 and context 5
     * give XCScan, which sets the first variable and the context. A null context counts as absent.
     */
    private Scan<BinaryCount> createScan(QueryTerm theFirst, QueryTerm theSecond, QueryTerm theContext) throws OperatorException {
        if (theFirst.getName() < 0) {
            if (theSecond.getName() < 0) {
                if (theContext != null && theContext.getName() >= 0) {
                    return new EmptyScanC();
                }
                else {
                    return new EmptyScan();
                }
            }
            else {
                if (theContext != null && theContext.getName() >= 0) {
                    return new YCScan();
                }
                else {
                    return new YScan();
                }
            }
        }
        else {
            if(theSecond.getName() < 0) {
                if (theContext != null && theContext.getName() >= 0) {
                    return new XCScan();
                }
                else {
                    return new XScan();
                }
            }
            else {
                if (theContext != null && theContext.getName() >= 0) {
                    return new XYCScan();
                }
                else {
                    return new XYScan();
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IndexOrder getIndexOrder() {
        return mOrder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public QueryTerm getSubject() {
        return mFirstVar;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public QueryTerm getPredicate() {
        return mSecondVar;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public QueryTerm getObject() {
        return null;
    }

    @Override
    public String toString() {
        return "BinaryIndexScan(order=" + mOrder
               + ", first=" + mFirstVar
               + ", second=" + mSecondVar
               + (mContextVar != null ? ", context=" + mContextVar : "")
               + ")";
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        // Once the scan runs out, endOfData marks the operator finished.
        if (!mScan.hasNext()) {
            return endOfData();
        }
        else {
            return mScan.next();
        }
    }

    @Override
    public Solution computeSkipTo(Solution theSoln) throws OperatorException {
        // A null from the scan means no row at or after the target, so the operator is marked
        // finished and null goes back to the caller.
        Solution aNext = mScan.skipTo(theSoln);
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

    /**
     * Base of the plain scans, built with initIter as the row source and the operator's
     * mMutableSolution. set fixes the multiplicity from the row's count before the subclass binds
     * its positions, so every subclass shares that step.
     */
    private abstract class InternalScan extends Scan<BinaryCount> {

        InternalScan() throws OperatorException {
            super(BinaryIndexScan.this::initIter, mMutableSolution);
        }

        @Override
        void set(BinaryCount theQuad, Solution theSolution) {
            theSolution.setMultiplicity(theQuad.getCount());
            setSolution(theQuad, theSolution);
        }

        @Override
        BinaryCount getSkipTarget(Solution theSolution) {
            // Only the position named by mSkipBy is refreshed from the solution; the others keep
            // the constants set at construction or values left by an earlier skip. Skipping by
            // anything else throws the operator's unsupported-skipping exception.
            switch (mSkipBy) {
                case X:
                    mSkipTarget.setX(theSolution.get(mFirstVar.getName()));
                    break;
                case Y:
                    mSkipTarget.setY(theSolution.get(mSecondVar.getName()));
                    break;
                case C:
                    mSkipTarget.setContext(theSolution.get(mContextVar.getName()));
                    break;
                default:
                    throw createSkippingUnsupportedException();
            }

            checkContextOnSkipTarget();

            return mSkipTarget;
        }

        abstract void setSolution(BinaryCount theQuad, Solution theSolution);
    }

    /**
     * The plain scans differ only in which positions they bind: X is the first term, Y the second
     * and C the context, and each scan binds exactly the positions in its name.
     */
    private class XScan extends InternalScan {
        protected XScan() throws OperatorException {
        }

        @Override
        void setSolution(BinaryCount theQuad, Solution theSolution) {
            theSolution.set(mFirstVar.getName(), theQuad.getX());
        }
    }

    private class XCScan extends InternalScan {
        protected XCScan() throws OperatorException {
        }

        @Override
        void setSolution(BinaryCount theQuad, Solution theSolution) {
            theSolution.set(mFirstVar.getName(), theQuad.getX());
            theSolution.set(mContextVar.getName(), theQuad.getContext());
        }
    }

    private class YScan extends InternalScan {
        protected YScan() throws OperatorException {
        }

        @Override
        public void setSolution(BinaryCount theQuad, Solution theSolution) {
            theSolution.set(mSecondVar.getName(), theQuad.getY());
        }
    }

    private class YCScan extends InternalScan {
        protected YCScan() throws OperatorException {
        }

        @Override
        void setSolution(BinaryCount theQuad, Solution theSolution) {
            theSolution.set(mSecondVar.getName(), theQuad.getY());
            theSolution.set(mContextVar.getName(), theQuad.getContext());
        }
    }

    private class XYScan extends InternalScan {
        protected XYScan() throws OperatorException {
        }

        @Override
        void setSolution(BinaryCount theQuad, Solution theSolution) {
            theSolution.set(mFirstVar.getName(), theQuad.getX());
            theSolution.set(mSecondVar.getName(), theQuad.getY());
        }
    }

    private class XYCScan extends InternalScan {
        protected XYCScan() throws OperatorException {
        }

        @Override
        void setSolution(BinaryCount theQuad, Solution theSolution) {
            theSolution.set(mFirstVar.getName(), theQuad.getX());
            theSolution.set(mSecondVar.getName(), theQuad.getY());
            theSolution.set(mContextVar.getName(), theQuad.getContext());
        }
    }

    /**
     * Binds nothing, yet InternalScan.set still sets the row's count, so such a scan yields
     * solutions carrying only a multiplicity.
     */
    private class EmptyScan extends InternalScan {
        protected EmptyScan() throws OperatorException {
        }

        @Override
        void setSolution(BinaryCount theTriple, Solution theSolution) {

        }
    }

    /**
     * Binds only the context, for when neither index term has a non-negative name.
     */
    private class EmptyScanC extends InternalScan {
        protected EmptyScanC() throws OperatorException {
        }

        @Override
        void setSolution(BinaryCount theTriple, Solution theSolution) {
            theSolution.set(mContextVar.getName(), theTriple.getContext());
        }
    }

    /**
     * Creates a row iterator for mOrder that requests counts only when the reader lists mOrder
     * among its orders, reuses the cache and reports to the execution monitor. Term indexes become
     * the builder's first and second keys, swapped for REVERTED_INDEXES, and rows are limited to
     * mNamedGraphs.
     */
    private SkippingIterator<BinaryCount> initIter() throws OperatorException {

        IteratorBuilder<BinaryCount> aBuilder =
            IteratorBuilder.create(getReader(),
                                   mOrder,
                                   getReader().getOrders().contains(mOrder) ?
                                   IteratorBuilder.CountsRequired.Yes :
                                   IteratorBuilder.CountsRequired.No, ReadOptions.CACHE_REUSE, mExecutionContext.getMonitor());

        if (REVERTED_INDEXES.contains(mOrder)) {
            aBuilder.first(mSecondVar.getIndex())
                    .second(mFirstVar.getIndex());
        }
        else {
            aBuilder.first(mFirstVar.getIndex())
                    .second(mSecondVar.getIndex());
        }

        aBuilder.contexts(mNamedGraphs);

        return aBuilder.iterator();
    }


    /**
     * Filter for SameVarBinaryScan: a row passes only if each non-constant term whose name equals
     * another position's name holds the same value in both. For example, first and second both
     * named 4 with X=7 and Y=9 fail, while X=Y=7 pass. Each pair is tested from both sides; the
     * non-short-circuit & evaluates both operands but yields the same result as &&.
     */
    boolean checkSameVarCondition(BinaryCount theElement) {
        int fn = mFirstVar.getName();
        int sn = mSecondVar.getName();
        int cn = mContextVar == null ? -1 : mContextVar.getName();

        if (!mFirstVar.isConstant()) {
            if ((fn == sn) & (theElement.getX() != theElement.getY())) {
                return false;
            }
            if ((fn == cn) & (theElement.getX() != theElement.getContext())) {
                return false;
            }
        }
        if (!mSecondVar.isConstant()) {
            if ((sn == fn) & (theElement.getY() != theElement.getX())) {
                return false;
            }
            if ((sn == cn) & (theElement.getY() != theElement.getContext())) {
                return false;
            }
        }
        if ((mContextVar != null && !mContextVar.isConstant())) {
            if ((cn == fn) & (theElement.getContext() != theElement.getX())) {
                return false;
            }
            if ((cn == sn) & (theElement.getContext() != theElement.getY())) {
                return false;
            }
        }

        return true;
    }

    /**
     * Scan for patterns where one variable fills more than one position. Rows come from initIter
     * and are dropped by checkSameVarCondition, and the three flags say which positions hold
     * variables to bind.
     */
    private class SameVarBinaryScan extends GenericFilteredScan<BinaryCount> {

        private final boolean mSetX;
        private final boolean mSetY;
        private final boolean mSetC;

        private SameVarBinaryScan(boolean theSetX, boolean theSetY, boolean theSetC) throws OperatorException {
            super(BinaryIndexScan.this::initIter, BinaryIndexScan.this::checkSameVarCondition, mMutableSolution);

            mSetX = theSetX;
            mSetY = theSetY;
            mSetC = theSetC;
        }

        @Override
        BinaryCount getSkipTarget(Solution theSoln) {
            int fn = mFirstVar.getName();
            int sn = mSecondVar.getName();
            int cn = mContextVar == null ? -1 : mContextVar.getName();

            switch (mSkipBy) {
                case X:
                    mSkipTarget.setX(theSoln.get(mFirstVar.getName()));
                    if (fn == sn) {
                        mSkipTarget.setY(theSoln.get(mFirstVar.getName()));
                    }
                    else if (fn == cn) {
                        mSkipTarget.setContext(theSoln.get(mFirstVar.getName()));
                    }
                    break;
                case Y:
                    mSkipTarget.setY(theSoln.get(mSecondVar.getName()));
                    if (sn == fn) {
                        mSkipTarget.setX(theSoln.get(mSecondVar.getName()));
                    }
                    else if (sn == cn) {
                        mSkipTarget.setContext(theSoln.get(mSecondVar.getName()));
                    }
                    break;
                case C:
                    mSkipTarget.setContext(theSoln.get(mContextVar.getName()));
                    if (cn == fn) {
                        mSkipTarget.setX(theSoln.get(mContextVar.getName()));
                    }
                    else if (cn == sn) {
                        mSkipTarget.setY(theSoln.get(mContextVar.getName()));
                    }
                    break;
                default:
                    throw createSkippingUnsupportedException();
            }

            return mSkipTarget;
        }

        @Override
        void set(BinaryCount theTriple, Solution theSolution) {
            if (mSetX) {
                mMutableSolution.set(mFirstVar.getName(), theTriple.getX());
            }
            if (mSetY) {
                mMutableSolution.set(mSecondVar.getName(), theTriple.getY());
            }
            if (mSetC) {
                mMutableSolution.set(mContextVar.getName(), theTriple.getContext());
            }

            mMutableSolution.setMultiplicity(theTriple.getCount());
        }
    }
}
