/*
 * Runs an index scan where one of the subject, predicate or object positions is a parameter whose
 * value can change between runs, so each run reads only the index range for that one value.
 * translate turns the constant in the chosen position into a fresh variable, picks an index order
 * that fits the new pattern, builds the scan and sets the constant as the first parameter value.
 * setParameterValue pins the parameter position in two shared bound quads and in the skip target,
 * then re-applies the range to a cached reusable iterator. copyForTerms reuses a scan for a
 * pattern that changes only the parameter. The parameter variable is removed from the output
 * variables and set to 0L in every returned solution.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.ID;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.MutableQuad;
import com.selrobex.drasator.index.Quad;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.Quads;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.ScanOperator;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.util.ExplainRenderer;
import com.drasator.stark.impl.BooleanLiteral;

import java.util.Arrays;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * A Parameterized {@link IndexScan}.
 * <p>
 * Uses one of the subject, predicate or object fields of the index access pattern as a parameter
 * which restricts the index access to the range of the current parameter value.
 */
public class ParameterizedIndexScan extends IndexScan {

    /**
     * Used only for the warning when copyForTerms falls back to the inherited copy.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ParameterizedIndexScan.class);

    /**
     * Index scan iterator.
     */
    private ReusableRangeIterator<Quad> mIndexIterator = null;

    /**
     * Specifies what field in the index pattern used as a parameter in the query.
     */
    private final IndexOrder.Field mParameterField;

    /**
     * Named parameter variable name (f.ex., 0 for ?0).
     */
    private final int mParameterVar;

    /*
     * The original term in the parameterized position.
     */
    private final QueryTerm mOriginalTerm;

    /**
     * A quad describing a query-specific lower and upper bounds on an interval query
     */
    private final MutableQuad mLowerBound, mUpperBound;

    /**
     * Builds the scan over the given index order and reads mParameterVar from the name of the term
     * in the parameter position. A parameter field other than S, P or O throws
     * IllegalArgumentException.
     */
    private ParameterizedIndexScan(final ExecutionContext theExecutionContext,
                                   final IndexOrder theOrder,
                                   final IndexOrder.Field theParameterField,
                                   final QueryTerm theOriginalTerm,
                                   final int theSortKey,
                                   final QueryTerm theSubject,
                                   final QueryTerm thePredicate,
                                   final QueryTerm theObject,
                                   final QueryTerm theContext,
                                   final QuadContexts theNamedGraphs) {
        super(theExecutionContext,
              theOrder,
              theSortKey,
              theSubject,
              thePredicate,
              theObject,
              theContext,
              theNamedGraphs);

        // Both bounds start at zero in every position. setBounds then widens or pins each
        // position, and the parameter position stays at zero until setParameterValue runs.
        mLowerBound = Quads.mutable(0L, 0L, 0L);
        mUpperBound = Quads.mutable(0L, 0L, 0L);

        mParameterField = theParameterField;
        mOriginalTerm = theOriginalTerm;
        switch (mParameterField) {
            case S:
                mParameterVar = theSubject.getName();
                break;
            case P:
                mParameterVar = thePredicate.getName();
                break;
            case O:
                mParameterVar = theObject.getName();
                break;
            default:
                throw new IllegalArgumentException();
        }

        setBounds(theExecutionContext, theSubject, thePredicate, theObject, theContext, theNamedGraphs);
    }

    /**
     * Shallow copy: the iterator and both bound quads are the same objects as in scan. Setting a
     * parameter on the copy therefore also moves the source's range, which is why copyForTerms
     * detaches the iterator from the source straight after calling this.
     */
    private ParameterizedIndexScan(final ParameterizedIndexScan scan) {
        super(scan);

        this.mIndexIterator = scan.mIndexIterator;
        this.mLowerBound = scan.mLowerBound;
        this.mUpperBound = scan.mUpperBound;
        this.mParameterField = scan.mParameterField;
        this.mOriginalTerm = scan.mOriginalTerm;
        this.mParameterVar = scan.mParameterVar;
    }

    /**
     * Fills the bounds one position at a time. A constant pins both bounds to its index, and a
     * variable outside the parameter position spans 0 to Long.MAX_VALUE. For example, a constant
     * subject with index 42, a parameter predicate and a variable object give lower (42, 0, 0) and
     * upper (42, 0, MAX) until a value is set.
     */
    private void setBounds(final ExecutionContext theExecutionContext,
                           final QueryTerm theSubject,
                           final QueryTerm thePredicate,
                           final QueryTerm theObject,
                           final QueryTerm theContext,
                           final QuadContexts theNamedGraphs) {
        if (theSubject.isConstant()) {
            mLowerBound.setX(theSubject.getIndex());
            mUpperBound.setX(theSubject.getIndex());
        }
        else if (mParameterField != IndexOrder.Field.S) {
            mUpperBound.setX(Long.MAX_VALUE);
        }

        if (thePredicate.isConstant()) {
            mLowerBound.setY(thePredicate.getIndex());
            mUpperBound.setY(thePredicate.getIndex());
        }
        else if (mParameterField != IndexOrder.Field.P) {
            mUpperBound.setY(Long.MAX_VALUE);
        }

        if (theObject.isConstant()) {
            mLowerBound.setZ(theObject.getIndex());
            mUpperBound.setZ(theObject.getIndex());
        }
        else if (mParameterField != IndexOrder.Field.O) {
            mUpperBound.setZ(Long.MAX_VALUE);
        }

        // A null context is handled the same way as a variable context.
        if (theContext != null && theContext.isConstant()) {
            mLowerBound.setContext(theContext.getIndex());
            mUpperBound.setContext(theContext.getIndex());
        }
        else {
            // Open context range, starting at -3L.
            mLowerBound.setContext(-3L);
            mUpperBound.setContext(Long.MAX_VALUE);
        }

        // A non-wildcard named-graph set replaces whatever the context term chose, so it also
        // overrides a constant context. included must be non-empty, or the read of the first entry
        // throws.
        if (!theNamedGraphs.isWildcard()) {
            // Bound the context by the first and last included named graphs.
            mLowerBound.setContext(theNamedGraphs.included[0]);
            mUpperBound.setContext(theNamedGraphs.included[theNamedGraphs.included.length - 1]);
        }
        else {
            // With a wildcard graph set, a reader that reports a non-wildcard single context pins
            // both context bounds to it, which again replaces any constant context term set above.
            final long singleContext = theExecutionContext.getReader().getSingleContext();

            if (!ID.isWildcard(singleContext)) {
                mLowerBound.setContext(singleContext);
                mUpperBound.setContext(singleContext);
            }
        }
    }

    @Override
    public Set<Integer> getVars() {
        // The parameter variable is not an output of this scan, so it is taken out of the
        // inherited set. Guava's Sets.difference returns an unmodifiable view, not a copy.
        return Sets.difference(super.getVars(), Collections.singleton(mParameterVar));
    }

    /**
     * Writes 0L into the parameter variable of each produced solution, so the value read for that
     * position is not passed on as a binding. A null solution is returned unchanged.
     */
    private Solution unsetParameterVariable(final Solution solution) {
        if (solution != null) {
            solution.set(mParameterVar, 0L);
        }
        return solution;
    }

    @Override
    protected Solution computeNext() throws OperatorException {
        return unsetParameterVariable(super.computeNext());
    }

    /**
     * The sequential path and the skip path both go through unsetParameterVariable, so solutions
     * from either are treated the same way.
     */
    @Override
    public Solution computeSkipTo(Solution theSoln) throws OperatorException {
        return unsetParameterVariable(super.computeSkipTo(theSoln));
    }

    @Override
    void checkSkippingWrtIndexOrder(final ScanOperator.SkipBy theSkipBy,
                                    final IndexOrder theOrder,
                                    final QueryTerm theFirstVar,
                                    final QueryTerm theSecondVar,
                                    final QueryTerm theThirdVar,
                                    final QueryTerm theContextVar,
                                    final long[] theActiveGraph) {
        // Use a "true" constant so the parameter field is no longer treated as a variable.
        // The actual value doesn't matter.
        QueryTerm first = theFirstVar;
        QueryTerm second = theSecondVar;
        QueryTerm third = theThirdVar;

        final Constant placeholder = Expressions.constant(BooleanLiteral.TRUE);

        // Only the position named by mParameterField is replaced. The context term and the active
        // graph are passed on as given.
        switch (mParameterField) {
            case S:
                first = placeholder;
                break;
            case P:
                second = placeholder;
                break;
            case O:
                third = placeholder;
                break;
            default:
                // Nothing to do
        }
        super.checkSkippingWrtIndexOrder(theSkipBy, theOrder, first, second, third, theContextVar, theActiveGraph);
    }

    @Override
    SkippingIterator<Quad> createIndexIterator() {
        // Wraps the inherited iterator once and caches it. Later calls return the same object, and
        // setParameterValue resets its range in place instead of building a new iterator.
        if (mIndexIterator == null) {
            mIndexIterator = new ReusableRangeIterator<>(super.createIndexIterator());
            mIndexIterator.setRange(mLowerBound, mUpperBound);
        }
        return mIndexIterator;
    }

    /**
     * Resets the inherited scan state, then pins the parameter position to the value's index in
     * both bounds and in the skip target. For example, with parameter field O and a value of index
     * 7, both bounds become (x, y, 7), so only object 7 is read. If no iterator exists yet,
     * createIndexIterator applies these bounds when it first runs.
     */
    void setParameterValue(final Constant theValue) {
        resetState();
        switch (mParameterField) {
            case S:
                mLowerBound.setX(theValue.getIndex());
                mUpperBound.setX(theValue.getIndex());
                mSkipTarget.setX(theValue.getIndex());
                break;
            case P:
                mLowerBound.setY(theValue.getIndex());
                mUpperBound.setY(theValue.getIndex());
                mSkipTarget.setY(theValue.getIndex());
                break;
            case O:
                mLowerBound.setZ(theValue.getIndex());
                mUpperBound.setZ(theValue.getIndex());
                mSkipTarget.setZ(theValue.getIndex());
                break;
            default:
                // Nothing to do
        }
        if (mIndexIterator != null) {
            mIndexIterator.setRange(mLowerBound, mUpperBound);
        }
    }

    // The parameterized field is reported as a marker constant holding the current parameter value.

    @Override
    public QueryTerm getSubject() {
        // Reports the current parameter value, taken from the lower bound, as a marker labelled
        // with the original term's variable. The lower bound equals the upper bound once a value
        // is set; log renders these getters.
        return mParameterField == IndexOrder.Field.S
                ? new MarkerConstant(varNameOf(mOriginalTerm),
                                     mLowerBound.getX(),
                                     mExecutionContext.getMappings())
                : super.getSubject();
    }

    @Override
    public QueryTerm getPredicate() {
        return mParameterField == IndexOrder.Field.P
                ? new MarkerConstant(varNameOf(mOriginalTerm),
                                     mLowerBound.getY(),
                                     mExecutionContext.getMappings())
                : super.getPredicate();
    }

    @Override
    public QueryTerm getObject() {
        return mParameterField == IndexOrder.Field.O
                ? new MarkerConstant(varNameOf(mOriginalTerm),
                                     mLowerBound.getZ(),
                                     mExecutionContext.getMappings())
                : super.getObject();
    }

    /**
     * A marker yields the variable it stands for, and any other term yields its own name. This
     * way, parameterizing an already parameterized term keeps the first variable name.
     */
    private int varNameOf(final QueryTerm term) {
        return (term instanceof MarkerConstant)
               ? ((MarkerConstant) term).getVarName()
               : term.getName();
    }

    /**
     * Reuses this scan for a pattern that differs from the stored terms in at most one of subject,
     * predicate and object. For example, with parameter O and stored terms (?s, :p, ?6), the
     * pattern (?s, :p, :b) counts one difference and gives a scan whose object range is :b.
     */
    @Override
    IndexScan copyForTerms(final QueryTerm theSubject,
                           final QueryTerm thePredicate,
                           final QueryTerm theObject,
                           final QueryTerm theContext) {
        // Differences are counted with equals against the terms the scan was built with, and the
        // context is compared separately below.
        int diff = 0;
        if (!theSubject.equals(mFirstVar)) {
           diff++;
        }
        if (!thePredicate.equals(mSecondVar)) {
           diff++;
        }
        if (!theObject.equals(mThirdVar)) {
            diff++;
        }
        // A change in more than one position cannot be served by swapping the parameter value.
        // With assertions enabled this fails; otherwise it logs a warning and returns the
        // inherited copy.
        if (diff > 1) {
            assert false : "incorrect usage of parameterized scans";

            // Fall back to a normal scan copy.
            LOGGER.warn("Incorrect usage of a parameterized scan {} (param {}), reusing for {} {} {}",
                        super.toString(),
                        mParameterField,
                        theSubject,
                        thePredicate,
                        theObject);

            return super.copyForTerms(theSubject, thePredicate, theObject, theContext);
        }

        final ParameterizedIndexScan result;
        // A different context changes the context bounds, so setBounds must run again with the
        // active graph for that context. This scan's stored subject, predicate and object terms
        // are kept.
        if (!Objects.equals(theContext, mContextVar)) {
            // context may be different from the current one's, must call the full init in this case.
            result = new ParameterizedIndexScan(this.mExecutionContext,
                                                this.mOrder,
                                                this.mParameterField,
                                                this.mOriginalTerm,
                                                this.mSortType.getSingleSortKey(),
                                                this.mFirstVar,
                                                this.mSecondVar,
                                                this.mThirdVar,
                                                theContext,
                                                getNewActiveGraph(theContext));
        }
        else {
            // same context, a lighter, shallow copy is OK, we can keep the lower and upper bounds
            result = new ParameterizedIndexScan(this);

            // The copy takes over the index iterator, so detach it from this scan.
            this.detachIndexIterator();
        }
        // The value is the requested term in the parameter position. Setting it resets state and,
        // in the shallow case, narrows the bounds and iterator now shared with this scan.
        result.setParameterValue(selectParameterValue(theSubject, thePredicate, theObject));
        result.initIndexIterator();
        return result;
    }

    /**
     * Returns the requested term at the parameter position. Anything other than a Constant there
     * fails the cast with ClassCastException.
     */
    private Constant selectParameterValue(final QueryTerm theSubject,
                                          final QueryTerm thePredicate,
                                          final QueryTerm theObject) {
        switch (mParameterField) {
            case S:
                return (Constant) theSubject;
            case P:
                return (Constant) thePredicate;
            case O:
                return (Constant) theObject;
            default:
                throw new IllegalStateException("unexpected parameter field: " + mParameterField);
        }
    }

    @Override
    public String toString() {
        return super.toString() + ", parameterized by " + mParameterField;
    }

    /**
     * Builds a parameterized scan from a pattern whose parameter position holds a constant.
     * sortKey is compared with term names to find the position the output must be sorted by, and a
     * negative sortKey drops the sort requirement.
     */
    static ParameterizedIndexScan translate(final ExecutionContext execCxt,
                                            final int sortKey,
                                            final QueryTerm subject,
                                            final QueryTerm predicate,
                                            final QueryTerm object,
                                            final QueryTerm context,
                                            final QuadContexts activeGraph,
                                            final IndexOrder.Field paramField) {
        // Context cannot be the parameter. The parameter position must hold a constant, because
        // that constant becomes the first parameter value.
        Preconditions.checkArgument(paramField != IndexOrder.Field.C);
        Preconditions.checkArgument(Expressions.isConstant(getTerm(subject, predicate, object, context, paramField)));

        // Null when no position carries the sort variable. It is only consulted when sortKey is
        // non-negative.
        final IndexOrder.Field sortField = getSortField(subject, predicate, object, context, sortKey);

        // Slots 0 to 3 hold the terms with the parameter position replaced by a variable, and slot
        // 4 holds the original term from that position.
        QueryTerm[] pscan = parameterizeTerms(subject, predicate, object, context, paramField);

        // The context counts as single when it is a constant or the reader holds only one context.
        boolean singleCxt = Expressions.isConstant(context) || execCxt.getReader().hasSingleContext();
        IndexOrder paramIdx = null;
        // Takes the first order in the reader's list that meets three conditions. Its
        // context-first layout must match whether the active graph is a singleton.
        // PlanUtil.supportsSortBy must accept the parameter field over the parameterized pattern.
        // When a sort is needed, it must also accept the sort field over the original pattern.
        for (IndexOrder order : execCxt.getReader().getOrders()) {
            if (order.isContextFirst() == activeGraph.isSingleton()
                && PlanUtil.supportsSortBy(order,
                                     paramField,
                                     pscan[0],
                                     pscan[1],
                                     pscan[2],
                                     context,
                                     singleCxt)
                     && (sortKey < 0 || PlanUtil.supportsSortBy(order,
                                                               sortField,
                                                               subject,
                                                               predicate,
                                                               object,
                                                               context,
                                                               singleCxt))) {
                paramIdx = order;
                break;
            }
        }
        if (paramIdx == null) {
            throw new IllegalArgumentException("No index available for parameterizing "
                                               + Arrays.toString(pscan)
                                               + " on "
                                               + paramField);
        }

        // pscan[4] keeps the original term, so the getters can label their markers with its
        // variable.
        final ParameterizedIndexScan translated = new ParameterizedIndexScan(execCxt,
                                                                             paramIdx,
                                                                             paramField,
                                                                             pscan[4],
                                                                             sortKey,
                                                                             pscan[0],
                                                                             pscan[1],
                                                                             pscan[2],
                                                                             context,
                                                                             activeGraph);

        QueryTerm[] original = {subject, predicate, object};
        // Only the replaced slot differs by reference, so this seeds the scan with the constant
        // that was in the parameter position.
        translated.setParameterValue(getParamValue(original, pscan));
        return translated;
    }

    static void log(final ParameterizedIndexScan scan,
                    final QueryTerm context,
                    final PlanVarInfo varInfo,
                    final Logger logger) {
        // Namespaces are cleared before rendering. The parameter position shows as the marker
        // built by the getters, with the current value.
        ExplainRenderer renderer = new ExplainRenderer();
        renderer.setNamespaces(Collections.emptyList());
        logger.trace("Parameterized {} by values of {}",
                   renderer.render(PlanNodes.scan()
                                           .order(scan.getIndexOrder())
                                           .subject(scan.getSubject())
                                           .predicate(scan.getPredicate())
                                           .object(scan.getObject())
                                           .context(context)
                                           .build(), varInfo).trim(), scan.mParameterField);
    }

    private static Expression getTerm(final QueryTerm subject,
                                      final QueryTerm predicate,
                                      final QueryTerm object,
                                      final QueryTerm context,
                                      final IndexOrder.Field field) {
        // Looks up the term at the given field through the field-to-term mapping in PlanUtil.
        return (Expression) PlanUtil.mapIndexOrderFieldToVariable(subject, predicate, object, context)
                                    .apply(field);
    }

    /**
     * Compares by reference and returns the first original term whose slot was swapped, or null if
     * no slot was. Only subject, predicate and object are checked, because original has three
     * entries.
     */
    private static Constant getParamValue(final QueryTerm[] original, final QueryTerm[] parameterized) {
        for (int i = 0; i < original.length; i++) {
            if (original[i] != parameterized[i]) {
                return (Constant) original[i];
            }
        }
        return null;
    }

    private static IndexOrder.Field getSortField(final QueryTerm subject,
                                                 final QueryTerm predicate,
                                                 final QueryTerm object,
                                                 final QueryTerm context,
                                                 final int sortKey) {
        IndexOrder.Field sortField = null;
        // Subject, predicate, object and then a variable context are checked in that order, so the
        // first position whose name equals sortKey wins. The result is null when none matches.
        if (subject.getName() == sortKey) {
            sortField = IndexOrder.Field.S;
        }
        else if (predicate.getName() == sortKey) {
            sortField = IndexOrder.Field.P;
        }
        else if (object.getName() == sortKey) {
            sortField = IndexOrder.Field.O;
        }
        else if (Expressions.isVariable(context) && context.getName() == sortKey) {
            sortField = IndexOrder.Field.C;
        }
        return sortField;
    }

    private static QueryTerm[] parameterizeTerms(final QueryTerm subject,
                                                 final QueryTerm predicate,
                                                 final QueryTerm object,
                                                 final QueryTerm context,
                                                 final IndexOrder.Field paramField) {
        final QueryTerm[] terms = {subject, predicate, object, context, /* marker */ null };
        // Relies on the ordinals of S, P, O and C matching slots 0 to 3 of terms.
        final int i = paramField.ordinal();

        final QueryTerm paramTerm = terms[i];
        // A marker left by an earlier parameterization keeps its variable name. For other terms,
        // -1 asks for a new name below.
        final int var = (paramTerm instanceof MarkerConstant)
                        ? ((MarkerConstant) paramTerm).getVarName()
                        : -1;

        // Keep the original parameter term in the last slot.
        terms[terms.length - 1] = paramTerm;

        // Either reuse the marker's variable name or generate one which does not clash with the others.
        final int paramVar = var >= 0 ? var
                                   : Stream.of(terms)
                                           .filter(Objects::nonNull)
                                           .map(QueryTerm::getName)
                                           .mapToInt(x -> x)
                                           .max()
                                           .orElse(0) + 1;
        // A new name is one above the largest name among the non-null terms, including the
        // original term now in slot 4. For example, a largest name of 5 gives variable 6.
        terms[i] = Expressions.variable(paramVar);
        return terms;
    }
}
