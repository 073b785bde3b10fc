/*
 * Evaluates one quad pattern (subject, predicate, object and an optional context) against an index
 * and turns each matching index entry into a solution row. The constructor writes the constant
 * terms into the shared skip-target quad. It then calls createScan, which picks one scan strategy
 * based on which positions are variables and whether a variable name repeats. The chosen scan
 * draws quads through createIndexIterator and writes only the variable positions into the
 * operator's mutable solution. Iteration, skipping, reset and close all delegate to that one scan,
 * and skips overwrite positions of the same skip-target quad the constructor seeded.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.common.collect.SkippingIterators;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IteratorBuilder;
import com.selrobex.drasator.index.MutableQuad;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.index.ReadOptions;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.OperatorVisitor;
import com.selrobex.drasator.plan.eval.operator.ScanOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.Arrays;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;

/**
 * An operator which scans an index to produce partial or full tuples.
 *
 */
public class IndexScan extends AbstractScanOperator<MutableQuad> {
    /**
     * The single strategy chosen by createScan for this instance; computeNext, computeSkipTo,
     * performReset, close and the iterator hooks all forward to it.
     */
    private final Scan<Quad> mScan;
    /**
     * Terms for the index's x, y and z positions. A constant term fixes its position through
     * getIndex, while a variable term names, through getName, the solution slot that receives that
     * position's value.
     */
    final QueryTerm mFirstVar;
    final QueryTerm mSecondVar;
    final QueryTerm mThirdVar;

    /**
     * The skip-by position is derived by IndexScanUtils from the sort key and the four terms. The
     * context term may be null, meaning the pattern has no context position at all.
     */
    public IndexScan(final ExecutionContext theExecutionContext,
                     final IndexOrder theOrder,
                     final int theSortKey,
                     final QueryTerm theSubject,
                     final QueryTerm thePredicate,
                     final QueryTerm theObject,
                     final QueryTerm theContext,
                     final QuadContexts theNamedGraphs) {
        super(theExecutionContext, SortType.by(theSortKey),
                IndexScanUtils.vars(theSubject, thePredicate, theObject, theContext), theContext, theOrder, theNamedGraphs,
                IndexScanUtils.determineSkipBy(theSortKey, theSubject, thePredicate, theObject, theContext), Quads.mutable(0, 0, 0));
        mFirstVar = theSubject;
        mSecondVar = thePredicate;
        mThirdVar = theObject;

        // Constant positions are written into the skip target once here, so a later skip only has
        // to overwrite the position it skips on; the constants stay in place across skips.
        if (mFirstVar.isConstant()) {
            mSkipTarget.setX(mFirstVar.getIndex());
        }

        if (mSecondVar.isConstant()) {
            mSkipTarget.setY(mSecondVar.getIndex());
        }

        if (mThirdVar.isConstant()) {
            mSkipTarget.setZ(mThirdVar.getIndex());
        }

        // The context is checked for null first because it is the only term that may be absent.
        if (mContextVar != null && mContextVar.isConstant()) {
            mSkipTarget.setContext(mContextVar.getIndex());
        }

        // Runs after the term fields are assigned; the inner scans read mFirstVar, mSecondVar,
        // mThirdVar and mContextVar whenever they fill a solution or build a skip target.
        mScan = createScan(mFirstVar, mSecondVar, mThirdVar, mContextVar);
    }

    /**
     * Takes the source's settings, including its skip-by position and skip target, but builds its
     * own scan object rather than reusing the source's.
     */
    IndexScan(final IndexScan scan) {
        super(scan.mExecutionContext, scan.mSortType, scan.mVars, scan.mContextVar, scan.mOrder, scan.mNamedGraphs, scan.mSkipBy, scan.mSkipTarget);
        mFirstVar = scan.mFirstVar;
        mSecondVar = scan.mSecondVar;
        mThirdVar = scan.mThirdVar;
        mScan = createScan(mFirstVar, mSecondVar, mThirdVar, mContextVar);
    }

    /**
     * Builds a new operator with the same index order and sort key over different terms; the
     * active graphs are recomputed from the new context term instead of being copied.
     */
    IndexScan copyForTerms(QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject, QueryTerm theContext) {
        return new IndexScan(mExecutionContext, mOrder, mSortType.getSingleSortKey(),
                theSubject, thePredicate, theObject, theContext, getNewActiveGraph(theContext));
    }

    /**
     * Delegates the check that skipping on theSkipBy is compatible with theOrder and the term
     * pattern to IndexScanUtils, adding this operator's execution context.
     */
    void checkSkippingWrtIndexOrder(ScanOperator.SkipBy theSkipBy, IndexOrder theOrder, QueryTerm theFirstVar, QueryTerm theSecondVar,
                                    QueryTerm theThirdVar, QueryTerm theContextVar, long[] theActiveGraph) {
        IndexScanUtils.checkSkippingWrtIndexOrder(theSkipBy, theOrder, theFirstVar, theSecondVar, theThirdVar, theContextVar,
                theActiveGraph, mExecutionContext);
    }

    /**
     * Builds the raw index iterator the scans draw from. A constant context either empties the
     * scan or narrows reading to that one graph. For example, with included graphs [3, 7], a
     * constant context of 5 makes binarySearch return a negative value and yields an empty
     * iterator. A constant context of 7 narrows the graphs to the singleton 7.
     */
    SkippingIterator<Quad> createIndexIterator() {
        QuadContexts aActiveGraphs = mNamedGraphs;
        if (mContextVar != null && mContextVar.isConstant()) {
            // Arrays.binarySearch needs included to be sorted; a wildcard graph set skips the
            // membership test entirely.
            if (!aActiveGraphs.isWildcard() &&
                    Arrays.binarySearch(aActiveGraphs.included, mContextVar.getIndex()) < 0) {
                // this graph lies outside the active graphs specified for the index
                return SkippingIterators.emptyIterator();
            }
            aActiveGraphs = mNamedGraphs.singleton(mContextVar.getIndex());
        }

        // The skip check receives the unnarrowed included graphs from mNamedGraphs, not the
        // singleton built above.
        checkSkippingWrtIndexOrder(mSkipBy, mOrder, mFirstVar, mSecondVar, mThirdVar, mContextVar, mNamedGraphs.included);

        // Contexts use aActiveGraphs, so a constant context limits reading to its single graph;
        // counts are not requested.
        return IteratorBuilder.create(mExecutionContext.getReader(), mOrder, IteratorBuilder.CountsRequired.No, ReadOptions.CACHE_REUSE, mExecutionContext.getMonitor())
                                                         .first(mFirstVar.getIndex()).second(mSecondVar.getIndex()).third(mThirdVar.getIndex())
                                                         .contexts(aActiveGraphs).iterator();
    }

    @Override
    public void accept(OperatorVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public QueryTerm getSubject() {
        return mFirstVar;
    }

    @Override
    public QueryTerm getPredicate() {
        return mSecondVar;
    }

    @Override
    public QueryTerm getObject() {
        return mThirdVar;
    }

    @Override
    public IndexOrder getIndexOrder() {
        return mOrder;
    }

    @Override
    public String toString() {
        return "IndexScan(order=" + mOrder
                + ", first=" + mFirstVar
                + ", second=" + mSecondVar
                + ", third=" + mThirdVar
                + (mContextVar != null? ", context=" + mContextVar : "")
                + ")";
    }

    /**
     * An exhausted scan ends the operator through endOfData, whose return value is passed straight
     * back.
     */
    @Override
    protected Solution computeNext() throws OperatorException {
        if (!mScan.hasNext()) {
            return endOfData();
        }
        return mScan.next();
    }

    /**
     * A null from the scan's skipTo means no quad at or beyond the target remains; the operator is
     * marked finished and null is returned to the caller.
     */
    @Override
    public Solution computeSkipTo(Solution theSoln) throws OperatorException {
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

    /**
     * The superclass is closed before the scan.
     */
    @Override
    public void close() {
        super.close();
        mScan.close();
    }

    /**
     * Forwards to the scan so its index iterator can be dropped and later rebuilt with
     * initIndexIterator.
     */
    void detachIndexIterator() {
        mScan.detachIndexIterator();
    }

    void initIndexIterator() {
        mScan.initIndexIterator();
    }

    /**
     * Exposes the scan's current index iterator for tests.
     */
    @VisibleForTesting
    SkippingIterator<Quad> getIndexIterator() {
        return mScan.getIndexIterator();
    }

    /**
     * Picks a scan strategy in two stages. If any variable position shares its variable name with
     * another position, a filtering SameVarTernaryScan is used. Otherwise a specialised scan is
     * chosen from the constant/variable pattern of x, y and z, with a C variant when the context
     * is a variable. For example, subject ?a, constant predicate and object ?a take the first
     * branch, with setX and setZ true and setY false.
     */
    private Scan<Quad> createScan(QueryTerm theSubject, QueryTerm thePredicate, QueryTerm theObject, QueryTerm theContext) {
        // True only for a present, variable context; a constant context is already fixed by
        // createIndexIterator and needs no writing.
        boolean aSetContext = theContext != null && !theContext.isConstant();

        // Names are ints compared with ==, and each repeat test is guarded by its own position
        // being a variable.
        if (!theSubject.isConstant() && (theSubject.getName() == thePredicate.getName() ||
                                                 theSubject.getName() == theObject.getName() ||
                                                 theContext != null && theSubject.getName() == theContext.getName())
          ||
            !thePredicate.isConstant() && (thePredicate.getName() == theSubject.getName() ||
                                                   thePredicate.getName() == theObject.getName() ||
                                                   theContext != null && thePredicate.getName() == theContext.getName())
          ||
            !theObject.isConstant() && (theObject.getName() == theSubject.getName() ||
                                                theObject.getName() == thePredicate.getName() ||
                                                theContext != null && theObject.getName() == theContext.getName())
          ||
            theContext != null && !theContext.isConstant() && (theContext.getName() == theSubject.getName() ||
                                                                       theContext.getName() == thePredicate.getName() ||
                                                                       theContext.getName() == theObject.getName())) {
            return new SameVarTernaryScan(!theSubject.isConstant(), !thePredicate.isConstant(), !theObject.isConstant(), aSetContext);
        }

        // Class names list the positions each scan writes: X, Y and Z are the first three terms
        // and C is the context. For example, constant subject and predicate with a variable object
        // and a variable context give ZCScan.
        InternalScan aScan;

        if (theSubject.isConstant()) {
            if (thePredicate.isConstant()) {
                if (theObject.isConstant()) {
                    // With all three positions constant, only a variable context has anything to
                    // write; otherwise SingletonIndexScan writes nothing, so each matching quad
                    // yields a solution with no new bindings.
                    if (theContext != null && !theContext.isConstant()) {
                        aScan = new CScan();
                    }
                    else {
                        aScan = new SingletonIndexScan();
                    }
                }
                else {
                    aScan = aSetContext? new ZCScan() : new ZScan();
                }
            }
            else if (theObject.isConstant()) {
                aScan = aSetContext? new YCScan() : new YScan();
            }
            else {
                aScan = aSetContext? new YZCScan() : new YZScan();
            }
        }
        else if (thePredicate.isConstant()) {
            if (theObject.isConstant()) {
                aScan = aSetContext? new XCScan() : new XScan();
            }
            else {
                aScan = aSetContext? new XZCScan() : new XZScan();
            }
        }
        else {
            if (theObject.isConstant()) {
                aScan = aSetContext? new XYCScan() : new XYScan();
            }
            else {
                aScan = aSetContext? new XYZCScan() : new XYZScan();
            }
        }

        return aScan;
    }

    /**
     * A {@link com.selrobex.drasator.plan.eval.operator.impl.Scan} which contains a reference to this {@link IndexScan}
     */
    private abstract class InternalScan extends Scan<Quad> {
        /**
         * Each strategy pulls quads through createIndexIterator and writes into the operator's
         * shared mMutableSolution, so every strategy fills the same solution object.
         */
        InternalScan() {
            super(IndexScan.this::createIndexIterator, mMutableSolution);
        }

        /**
         * Only the skip-by position is overwritten from the incoming solution; the other positions
         * keep the constants written in the constructor or values left by earlier skips. For
         * example, skipping by Y with predicate ?p bound to 42 sets the target's y to 42. Any
         * other skip-by value throws. checkContextOnSkipTarget then runs on the result.
         */
        @Override
        protected Quad getSkipTarget(Solution theSolution) {
            switch (mSkipBy) {
                case X:
                    mSkipTarget.setX(theSolution.get(mFirstVar.getName()));
                    break;
                case Y:
                    mSkipTarget.setY(theSolution.get(mSecondVar.getName()));
                    break;
                case Z:
                    mSkipTarget.setZ(theSolution.get(mThirdVar.getName()));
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

        @Override
        protected void set(Quad theValue, Solution theSolution) {
            // The assertion runs only when Java assertions are enabled; this path itself never
            // resets the multiplicity.
            assert theSolution.getMultiplicity() == 1L : "solution in ternary scans should have multiplicity = 1";

            setSolution(theValue, theSolution);
        }

        /**
         * Set the variables of the row
         */
        protected abstract void setSolution(Quad theTriple, Solution theSolution);
    }

    /**
     * A {@link Scan} which sets the x variable (1 variable)
     */
    private final class XScan extends InternalScan {

        @Override
        protected void setSolution(Quad theTriple, Solution theSolution) {
            // Only x is written; y and z are constants, and the context is constant or absent.
            theSolution.set(mFirstVar.getName(), theTriple.getX());
        }
    }

    /**
     * Same as XScan but also copies the quad's context into the context variable; chosen only when
     * the context term is a variable.
     */
    private final class XCScan extends InternalScan {

        @Override
        protected void setSolution(Quad theQuad, Solution theSolution) {
            theSolution.set(mFirstVar.getName(), theQuad.getX());
            theSolution.set(mContextVar.getName(), theQuad.getContext());
        }
    }

    /**
     * A {@link Scan} which sets the y variable (1 variable)
     */
    private final class YScan extends InternalScan {

        @Override
        protected final void setSolution(Quad theTriple, Solution theSolution) {
            // Only y is written; x and z are constants here.
            theSolution.set(mSecondVar.getName(), theTriple.getY());
        }
    }

    /**
     * A {@link Scan} which sets the y and c variable (2 variables)
     */
    private final class YCScan extends InternalScan {

        @Override
        protected void setSolution(final Quad theQuad, final Solution theSolution) {
            theSolution.set(mSecondVar.getName(), theQuad.getY());
            theSolution.set(mContextVar.getName(), theQuad.getContext());
        }
    }

    /**
     * A {@link Scan} which sets the z variable (1 variable)
     */
    private final class ZScan extends InternalScan {

        @Override
        protected final void setSolution(Quad theTriple, Solution theSolution) {
            // Only z is written; x and y are constants here.
            theSolution.set(mThirdVar.getName(), theTriple.getZ());
        }
    }

    /**
     * A {@link Scan} which sets the z and c variable (2 variables)
     */
    private final class ZCScan extends InternalScan {

        @Override
        protected final void setSolution(Quad theQuad, Solution theSolution) {
            theSolution.set(mThirdVar.getName(), theQuad.getZ());
            theSolution.set(mContextVar.getName(), theQuad.getContext());
        }
    }

    /**
     * A {@link Scan} which sets the y and z variable (2 variables)
     */
    private final class YZScan extends InternalScan {

        @Override
        protected final void setSolution(Quad theTriple, Solution theSolution) {
            // x is constant, so only the predicate and object variables receive values.
            theSolution.set(mSecondVar.getName(), theTriple.getY());
            theSolution.set(mThirdVar.getName(), theTriple.getZ());
        }
    }

    /**
     * Like YZScan, plus the context variable for a variable context.
     */
    private final class YZCScan extends InternalScan {

        @Override
        protected final void setSolution(Quad theQuad, Solution theSolution) {
            theSolution.set(mSecondVar.getName(), theQuad.getY());
            theSolution.set(mThirdVar.getName(), theQuad.getZ());
            theSolution.set(mContextVar.getName(), theQuad.getContext());
        }
    }

    /**
     * A {@link Scan} which sets the x and y variable (2 variables)
     */
    private final class XYScan extends InternalScan {

        @Override
        protected final void setSolution(Quad theTriple, Solution theSolution) {
            // The object is constant, so z is not written.
            theSolution.set(mFirstVar.getName(), theTriple.getX());
            theSolution.set(mSecondVar.getName(), theTriple.getY());
        }
    }

    private final class XYCScan extends InternalScan {

        @Override
        protected final void setSolution(Quad theQuad, Solution theSolution) {
            theSolution.set(mFirstVar.getName(), theQuad.getX());
            theSolution.set(mSecondVar.getName(), theQuad.getY());
            theSolution.set(mContextVar.getName(), theQuad.getContext());
        }
    }

    /**
     * A {@link Scan} which sets the x and z variable (2 variables)
     */
    private final class XZScan extends InternalScan {

        @Override
        protected final void setSolution(Quad theTriple, Solution theSolution) {
            // The predicate is constant, so y is not written.
            theSolution.set(mFirstVar.getName(), theTriple.getX());
            theSolution.set(mThirdVar.getName(), theTriple.getZ());
        }
    }

    private final class XZCScan extends InternalScan {

        @Override
        protected final void setSolution(Quad theQuad, Solution theSolution) {
            theSolution.set(mFirstVar.getName(), theQuad.getX());
            theSolution.set(mThirdVar.getName(), theQuad.getZ());
            theSolution.set(mContextVar.getName(), theQuad.getContext());
        }
    }

    /**
     * A {@link Scan} which sets the x, y and z variable (3 variables)
     */
    private final class XYZScan extends InternalScan {

        @Override
        protected final void setSolution(Quad theTriple, Solution theSolution) {
            // All three positions are distinct variables; the context, if present, is constant.
            theSolution.set(mFirstVar.getName(), theTriple.getX());
            theSolution.set(mSecondVar.getName(), theTriple.getY());
            theSolution.set(mThirdVar.getName(), theTriple.getZ());
        }
    }

    /**
     * A {@link Scan} which sets the x, y, z and c variable (4 variables)
     */
    private final class XYZCScan extends InternalScan {

        @Override
        protected final void setSolution(final Quad theQuad, final Solution theSolution) {
            // All four positions are distinct variables, so every component of the quad is copied
            // into the solution.
            theSolution.set(mFirstVar.getName(), theQuad.getX());
            theSolution.set(mSecondVar.getName(), theQuad.getY());
            theSolution.set(mThirdVar.getName(), theQuad.getZ());
            theSolution.set(mContextVar.getName(), theQuad.getContext());
        }
    }

    /**
     * A {@link Scan}, which only sets the context variable
     */
    private final class CScan extends InternalScan {

        @Override
        protected void setSolution(final Quad theQuad, final Solution theSolution) {
            // x, y and z are all constant; the context is the only variable, so each matching quad
            // contributes just its graph.
            theSolution.set(mContextVar.getName(), theQuad.getContext());
        }
    }

    /**
     * A {@link Scan} which does not set variables
     */
    private class SingletonIndexScan extends InternalScan {

        /**
         * Left empty on purpose: every position is constant or absent, so a matching quad adds no
         * bindings.
         */
        @Override
        protected void setSolution(Quad theTriple, Solution theSolution) {
        }
    }

    /**
     * Returns false if positions bound to the same variable hold different values in the quad
     */
    boolean checkSameVarCondition(Quad theQuad) {
        // Checks every variable position against every other position with the same name, using
        // non-short-circuit & on plain comparisons. For pattern ?a p ?a, the quad (5, p, 5)
        // passes, while (5, p, 6) fails at the fn == tn check. Constant positions are skipped as
        // the left side of a comparison.
        int fn = mFirstVar.getName();
        int sn = mSecondVar.getName();
        int tn = mThirdVar.getName();
        // With no context term, cn is -1 and the context comparisons use that value.
        int cn = mContextVar == null? -1 : mContextVar.getName();
        if (!mFirstVar.isConstant()) {
            if (fn == sn & theQuad.getX() != theQuad.getY()) {
                return false;
            }
            else if (fn == tn & theQuad.getX() != theQuad.getZ()) {
                return false;
            }
            else if (fn == cn & theQuad.getX() != theQuad.getContext()) {
                return false;
            }
        }

        if (!mSecondVar.isConstant()) {
            if (sn == fn & theQuad.getY() != theQuad.getX()) {
                return false;
            }
            else if (sn == tn & theQuad.getY() != theQuad.getZ()) {
                return false;
            }
            else if (sn == cn & theQuad.getY() != theQuad.getContext()) {
                return false;
            }
        }

        if (!mThirdVar.isConstant()) {
            if (tn == fn & theQuad.getZ() != theQuad.getX()) {
                return false;
            }
            else if (tn == sn & theQuad.getZ() != theQuad.getY()) {
                return false;
            }
            else if (tn == cn & theQuad.getZ() != theQuad.getContext()) {
                return false;
            }
        }

        if (mContextVar != null && !mContextVar.isConstant()) {
            if (cn == fn & theQuad.getContext() != theQuad.getX()) {
                return false;
            }
            else if (cn == sn & theQuad.getContext() != theQuad.getY()) {
                return false;
            }
            else if (cn == tn & theQuad.getContext() != theQuad.getZ()) {
                return false;
            }
        }

        return true;
    }

    /**
     * A scan for patterns where the same variable occurs in several positions; quads are filtered by {@link #checkSameVarCondition}
     */
    private class SameVarTernaryScan extends GenericFilteredScan<Quad> {

        private final boolean setX;
        private final boolean setY;
        private final boolean setZ;
        private final boolean setC;

        /**
         * The flags say which positions to copy into the solution; quads are first filtered by
         * checkSameVarCondition, so repeated variables agree before set runs.
         */
        SameVarTernaryScan(boolean theSetX, boolean theSetY, boolean theSetZ, boolean theSetC) {
            super(IndexScan.this::createIndexIterator, IndexScan.this::checkSameVarCondition, mMutableSolution);
            setX = theSetX;
            setY = theSetY;
            setZ = theSetZ;
            setC = theSetC;
        }

        /**
         * Writes the skip-by position and then, through an else-if chain, at most one other
         * position that shares the same variable name, so the target respects the equality. For
         * example, with pattern ?a ?b ?a, skipping by X with ?a bound to 9 sets both x and z to 9.
         * A third position sharing the name is not updated here.
         */
        @Override
        protected Quad getSkipTarget(Solution theSoln) {
            int fn = mFirstVar.getName();
            int sn = mSecondVar.getName();
            int tn = mThirdVar.getName();
            int cn = mContextVar == null? -1 : mContextVar.getName();

            // Any skip-by value other than X, Y, Z or C throws the unsupported-skipping exception.
            switch (mSkipBy) {
                case X:
                    mSkipTarget.setX(theSoln.get(mFirstVar.getName()));
                    if (fn == sn) {
                        mSkipTarget.setY(theSoln.get(mFirstVar.getName()));
                    }
                    else if (fn == tn) {
                        mSkipTarget.setZ(theSoln.get(mFirstVar.getName()));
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
                    else if (sn == tn) {
                        mSkipTarget.setZ(theSoln.get(mSecondVar.getName()));
                    }
                    else if (sn == cn) {
                        mSkipTarget.setContext(theSoln.get(mSecondVar.getName()));
                    }
                    break;
                case Z:
                    mSkipTarget.setZ(theSoln.get(mThirdVar.getName()));
                    if (tn == fn) {
                        mSkipTarget.setX(theSoln.get(mThirdVar.getName()));
                    }
                    else if (tn == sn) {
                        mSkipTarget.setY(theSoln.get(mThirdVar.getName()));
                    }
                    else if (tn == cn) {
                        mSkipTarget.setContext(theSoln.get(mThirdVar.getName()));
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
                    else if (cn == tn) {
                        mSkipTarget.setZ(theSoln.get(mContextVar.getName()));
                    }
                    break;
                default:
                    throw createSkippingUnsupportedException();
            }

            return mSkipTarget;
        }

        @Override
        void set(Quad theQuad, Solution theSolution) {
            // A repeated variable is written once per position it occupies; the values are equal
            // because the filter has already checked them.
            if (setX) {
                theSolution.set(mFirstVar.getName(), theQuad.getX());
            }

            if (setY) {
                theSolution.set(mSecondVar.getName(), theQuad.getY());
            }

            if (setZ) {
                theSolution.set(mThirdVar.getName(), theQuad.getZ());
            }

            if (setC) {
                theSolution.set(mContextVar.getName(), theQuad.getContext());
            }

            // The multiplicity of the shared solution is forced to 1 here, rather than only
            // asserted as in InternalScan.set.
            theSolution.setMultiplicity(1);
        }
    }

}
