/*
 * Rewrites query plans so that numeric range comparisons on a variable can be answered by a
 * literal index range scan joined to the triple scan that binds that variable. The visitor walks
 * the plan top-down. Each FilterPlanNode splits its constraint into per-variable RangeFilters plus
 * leftover expressions, and pushes the ranges into the shared pending set mFilters before it
 * transforms its child. A ScanNode below may consume a range when its object is that variable and
 * its constant predicate is indexed. On the way back up each filter takes back the unconsumed
 * ranges for its own variables, and disappears when nothing is left.
 */
package com.selrobex.drasator.db.index.literals;

import com.carrotsearch.hppc.cursors.IntCursor;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.OuterType;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Plans;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunction;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.LiteralComparator;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.selrobex.drasator.query.hints.Hints;
import com.drasator.stark.Literal;
import com.drasator.stark.Value;
import com.drasator.stark.XMLDatatypes;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Functions;
import shadow.com.google.common.google.common.collect.Maps;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Rewrites numeric range filters over indexed predicates into joins with a literal index range scan.
 */
public class ConsiderLiteralIndexAfterJO extends VisitingPlanNodeOptimizer {

    static final String NAME = "literal.index";

    private static final Logger LOGGER = LoggerFactory.getLogger(ConsiderLiteralIndexAfterJO.class);

    /**
     * The indexed-property set and the all-literals flag are read from the connection once here
     * and captured by the returned visitor, so the whole walk uses one fixed configuration.
     */
    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        Set<String> indexedProps = theContext.getConnection().getConnectionProperties().get(Plans.INDEXED_DATA_PROPERTIES);
        // The special all-literals entry makes every constant predicate count as indexed in
        // isIndexed, whatever else the set holds.
        boolean allIndexed = indexedProps.contains(LiteralIndexOptions.INDEX_ALL_LITERALS);

        return new OptimizingVisitor() {
            // Set as soon as any scan is tried against a pending range, even when the cost check
            // then keeps the plain scan; it drives getReuseDecisionFunction.
            private boolean mOptimized = false;
            /**
             * default strategy
             */
            private LiteralHints.UseLiteralIndex.Strategy mUseIndex = LiteralHints.UseLiteralIndex.Strategy.DEFAULT;
            /**
             * the range filters collected top-down from FilterPlanNodes; a filter is removed once it is
             * consumed at a ScanNode or put back into its FilterPlanNode
             */
            Set<RangeFilter> mFilters = Sets.newHashSet();

            @Override
            protected PlanNode transform(final HintNode node) {
                // the strategy in effect here will be the one in effect when we transform
                // its children
                LiteralHints.UseLiteralIndex.Strategy old = mUseIndex;
                // A hint on this node overrides the inherited strategy, and without one the
                // current strategy carries on; the finally block restores it so the hint reaches
                // only this subtree.
                mUseIndex = Hints.getHintValue(node, LiteralHints.USE_LITERAL_INDEX, mUseIndex);
                try {
                    return super.transform(node);
                } finally {
                    mUseIndex = old;
                }
            }

            // Ranges must be in mFilters before the child is transformed, because scans further
            // down can only consume what is pending at that moment; the filter is rebuilt only
            // after the child returns.
            @Override
            protected PlanNode transform(final FilterPlanNode filter) {
                // if not instructed not to use literal index,
                // try to simplify the filter expressions and remember them
                // for later in case we choose to not use literal index
                // in which case, filters are not changed.
                if (mUseIndex == LiteralHints.UseLiteralIndex.Strategy.OFF) {
                    // With the index off, this filter's ranges are neither extracted nor made
                    // pending, and its constraint is left as it is.
                    return super.transform(filter);
                }
                // Keyed by variable, so two ranges on one variable in the same constraint merge at
                // once, e.g. ?x > 3 and ?x < 10 become one RangeFilter with both bounds.
                Map<Integer, RangeFilter> ranges = Maps.newHashMap();
                MutableObject<Expression> otherExpr = new MutableObject<>();
                // Leftover parts are ANDed in the order they are reported; otherExpr stays null
                // when every part of the constraint became a range.
                analyzeFilter(filter.getConstraint(), rangeFilter -> ranges.merge(rangeFilter.var(), rangeFilter, RangeFilter::merge), expr -> {
                    if (otherExpr.getValue() == null) {
                        otherExpr.setValue(expr);
                    } else {
                        otherExpr.setValue(Expressions.and(otherExpr.getValue(), expr));
                    }
                });
                // Pending ranges from enclosing filters may share a variable with these;
                // RangeFilter has no equals, so both objects stay in the set until simplify merges
                // them.
                mFilters.addAll(ranges.values());
                if (mFilters.size() > 1) {
                    // Merging replaces the set with new objects, e.g. an outer pending ?x >= 3 and
                    // this filter's ?x > 5, ?x <= 10 become one pending ?x > 5, ?x <= 10.
                    mFilters = simplify(mFilters);
                }
                // The child is transformed by this same visitor, so scans below see the current
                // pending set and strategy.
                PlanNode arg = TransformingPlanNodeVisitor.transform(filter.getArg(), this);

                // Ranges consumed by a scan below are gone from mFilters, so only unconsumed ones
                // return to this filter's expression.
                Expression remaining = reconstruct(ranges, otherExpr.getValue());

                // if ranges removed the whole filter, no need to keep it.
                return (remaining == null) ? arg : PlanNodes.filter(remaining, arg);
            }

            /**
             * if there are ranges extracted that are not yet seen at ScanNode, put them back
             *
             * @param ranges to insert
             * @param nonRanges the rest of the expression, if any
             * @return the reconstructed expression, which does not include extracted ranges that are already seen
             */
            private Expression reconstruct(final Map<Integer, RangeFilter> ranges, final Expression nonRanges) {
                // Starts from the leftover expressions, which may be null; rangeOf ANDs each
                // put-back range onto them.
                Expression root = nonRanges;
                for (RangeFilter range : ranges.values()) {
                    // Nested filters may have merged this range into a new object, so pending
                    // ranges on the same variable are removed and put back into this filter.
                    Iterator<RangeFilter> iter = mFilters.iterator();
                    // Every pending filter on the variable is taken, including ones merged from
                    // enclosing filters, so a tighter merged range lands here and the enclosing
                    // filter finds nothing left for that variable.
                    while (iter.hasNext()) {
                        RangeFilter pending = iter.next();
                        if (pending.var() == range.var()) {
                            iter.remove();
                            root = rangeOf(root, pending.lower(), pending.upper(), pending.var());
                        }
                    }
                }
                return root;
            }

            /**
             * analyze filter expression and collect range filters and any other expression
             * that are not collected as range, or can not be analyzed, which is what's passed
             * to {@code otherConsumer}.
             * @param constraint to be analyzed
             * @param rangeConsumer for each collected range filter
             * @param otherConsumer for the rest
             */
            private void analyzeFilter(final Expression constraint,
                                       final Consumer<RangeFilter> rangeConsumer,
                                       final Consumer<Expression> otherConsumer) {
                // Shared flag: once set, no later comparison or conjunction becomes a range, and
                // each goes whole to otherConsumer.
                final MutableBoolean canceled = new MutableBoolean(false);
                constraint.accept(new BaseExpressionVisitor(){

                    // Expressions not handled as And or Compare land here; they go whole to the
                    // leftovers and stop extraction for the rest of the walk.
                    @Override
                    protected void defaultVisit(final Expression theExpr) {
                        // first unvisited expression cancels; each such expression goes to other expr
                        canceled.setTrue();
                        otherConsumer.accept(theExpr);
                    }

                    // defaultVisit sets the flag before the check, so the arguments of such an
                    // expression are not visited and it stays whole among the leftovers.
                    @Override
                    protected void visitWithArgs(final Expression theExpression) {
                        defaultVisit(theExpression);
                        if (canceled.isFalse()) {
                            super.visitWithArgs(theExpression);
                        }
                    }

                    // Conjunctions are split only while extraction is on; once cancelled, the
                    // whole And, with any ranges inside it, is kept as one leftover.
                    @Override
                    public void visit(final And theExpr) {
                        if (canceled.isFalse()) {
                            theExpr.getFirstArg().accept(this);
                            theExpr.getSecondArg().accept(this);
                        } else {
                            // add it as other
                            otherConsumer.accept(theExpr);
                        }
                    }

                    @Override
                    public void visit(final Compare cmp) {
                        // Order matters. In And(And(?x > 1, e), ?x < 9), where e goes through
                        // defaultVisit, ?x > 1 is already extracted, while ?x < 9 stays a plain
                        // comparison.
                        if (canceled.isTrue()) {
                            // do nothing for the rest after first visited expr
                            otherConsumer.accept(cmp);
                            return; // NOSONAR
                        }
                        Expression left = cmp.getFirstArg();
                        Expression right = cmp.getSecondArg();
                        Compare.Op op = cmp.getOp();
                        // Constant-first comparisons are swapped so the variable is always on the
                        // left, and op.invert() supplies the operator for the swapped sides.
                        if (Expressions.isConstant(left) && Expressions.isVariable(right)) {
                            Expression tmp = right;
                            right = left;
                            left = tmp;
                            op = op.invert();
                        } else if (!(Expressions.isVariable(left) && Expressions.isConstant(right))) {
                            // not binary-var
                            otherConsumer.accept(cmp);
                            // Comparisons that are not one variable against one constant, such as
                            // two variables, stay as leftovers but do not cancel extraction.
                            return; // NOSONAR
                        }
                        boolean inlined = false;
                        Constant rightConst = (Constant) right;
                        Value rightVal = rightConst.getValue().value();
                        // Only literal constants with a numeric datatype can form a range; other
                        // values fall through with inlined still false.
                        if (rightVal instanceof Literal) {
                            int exprVar = ((Variable) left).getName();
                            Literal literal = (Literal) rightVal;
                            if (XMLDatatypes.isNumericDatatype(literal.datatype())) {
                                // Only the four ordering operators map to bounds: >= and > give
                                // lower bounds, <= and < give upper bounds, each with the other
                                // side null.
                                switch (op) {
                                    case GTE:
                                        inlined = true;
                                        rangeConsumer.accept(new RangeFilter(exprVar, RangeBound.inclusive(rightConst), null));
                                        break;
                                    case GT:
                                        inlined = true;
                                        rangeConsumer.accept(new RangeFilter(exprVar, RangeBound.exclusive(rightConst), null));
                                        break;
                                    case LTE:
                                        inlined = true;
                                        rangeConsumer.accept(new RangeFilter(exprVar, null, RangeBound.inclusive(rightConst)));
                                        break;
                                    case LT:
                                        inlined = true;
                                        rangeConsumer.accept(new RangeFilter(exprVar, null, RangeBound.exclusive(rightConst)));
                                        break;
                                    // Other operators, such as equality, produce no range and are
                                    // kept as leftovers by the check below.
                                    default:
                                        break;
                                }
                            }
                        }
                        // Unlike defaultVisit, a comparison that is not extracted leaves the
                        // cancel flag alone, so later conjuncts can still become ranges.
                        if (!inlined) {
                            // definitely not inlined but also we are not canceling
                            // visitvation after the first cmp
                            otherConsumer.accept(cmp);
                        }
                    }
                });
            }

            @Override
            protected PlanNode transform(final ScanNode scan) {
                if (mFilters.isEmpty()) {
                    return scan;
                }
                // Only a scan with a variable object and a constant, indexed predicate qualifies,
                // since the range applies to the values bound at the object position.
                if (scan.getObject().isVariable() && scan.getPredicate().isConstant() && isIndexed(scan.getPredicate().getValue().value())) {
                    int object = scan.getObject().getName();
                    Iterator<RangeFilter> iter = mFilters.iterator();
                    while (iter.hasNext()) {
                        RangeFilter range = iter.next();
                        if (range.var() == object) {
                            // Marked before the attempt, so even a rejected rewrite makes the plan
                            // never reused.
                            mOptimized = true;
                            PlanNode result = considerLiteralIndex(scan, range.lower(), range.upper(), object);
                            // A null result keeps the range pending and the loop tries other
                            // pending ranges on the same variable; on success only the consumed
                            // range leaves mFilters.
                            if (result != null) {
                                iter.remove();
                                return result;
                            }
                        }
                    }
                }
                return scan;
            }

            // Compares the predicate value's string form against the configured entries, or
            // accepts any predicate when all literals are indexed.
            private boolean isIndexed(final Value predicate) {
                return allIndexed || indexedProps.contains(predicate.toString());
            }

            // Returns the rewritten subtree, or null when the scan offers no order on the object
            // variable or the rewrite is not cheaper; the caller treats null as keeping the plain
            // scan.
            private PlanNode considerLiteralIndex(final ScanNode scan,
                                                  final RangeBound lower,
                                                  final RangeBound upper,
                                                  final int objectVar) {
                // The scan's current single sort key, used to restore its order on top of the
                // join; the check below treats a negative value as no key.
                int sort = scan.getSortType().getSingleSortKey();
                // The rewrite applies only when the object variable is one of the scan's sort-type
                // keys, so the scan can be re-sorted on it for the join.
                for (IntCursor cursor : scan.getSortTypes().keys()) {
                    if (cursor.value == objectVar) {
                        Costs coster = theContext.getCosts();
                        LiteralRangeScan rangeScan = LiteralRangeScan.create(lower, upper, objectVar);
                        PlanNode service = coster.costOf(PlanNodes.serviceOf(rangeScan));
                        // The costed range-scan service is the left input and the scan, re-sorted
                        // on the object variable, is the right; they join on that variable with no
                        // outer side.
                        PlanNode join = PlanNodes.join().left(service)
                                                 .right(scan.toBuilder().sort(cursor.value).build())
                                                 .joinKey(objectVar)
                                                 .joinType(JoinType.DirectHash)
                                                 .outer(OuterType.None)
                                                 .build();
                        // The sort restores the scan's original ordering, e.g. a scan sorted by
                        // subject regains that order after being joined by object.
                        PlanNode literalRangeRoot = (sort >= 0) ? PlanNodes.sort(join, sort) : join;
                        // Aggressive returns the rewrite without costing, so every qualifying scan
                        // with a pending range is replaced.
                        if (mUseIndex == LiteralHints.UseLiteralIndex.Strategy.AGGRESSIVE) {
                            // not comparing costs
                            return literalRangeRoot;
                        }
                        // The baseline writes the same range back as comparisons over the
                        // unchanged scan, which is what the plan keeps otherwise.
                        PlanNode alternative = PlanNodes.filter(rangeOf(null, lower, upper, objectVar),
                                                                scan);
                        coster.costOf(literalRangeRoot);
                        coster.costOf(alternative);
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Literal index range scan {} joined with {} would have cost {}", rangeScan, scan, literalRangeRoot.getCost());
                            LOGGER.debug("The filter directly on top of the same scan would have cost {}", alternative.getCost());
                        }
                        // The rewrite must be strictly cheaper; on equal cost null is returned and
                        // the filter form is kept.
                        if (literalRangeRoot.getCost() < alternative.getCost()) {
                            return literalRangeRoot;
                        }
                        return null;
                    }
                }
                // Reached when the object variable is not among the scan's sort-type keys.
                return null;
            }

            // Example: an inclusive lower bound 5 and an exclusive upper bound 10 on ?v with expr
            // E give (E and ?v >= 5) and ?v < 10; with no bounds and a null expr the result is the
            // constant True expression.
            private Expression rangeOf(final Expression expr, final RangeBound lb, final RangeBound ub, final int var) {
                Expression root = expr;
                if (lb != null) {
                    Expression lowerCmp = lb.isInclusive() ?
                           Expressions.gte(Expressions.variable(var), lb.getBound())
                                            :
                           Expressions.gt(Expressions.variable(var), lb.getBound());
                    root = (root == null) ? lowerCmp : Expressions.and(root, lowerCmp);
                }
                if (ub != null) {
                    Expression cmp = ub.isInclusive() ?
                                              Expressions.lte(Expressions.variable(var), ub.getBound())
                                                       :
                                              Expressions.lt(Expressions.variable(var), ub.getBound());
                    root = (root == null) ? cmp : Expressions.and(root, cmp);
                }
                return (root == null) ? Expressions.True() : root;
            }

            @Override
            protected ReuseDecisionFunction getReuseDecisionFunction() {
                // Any attempted rewrite disables reuse of the plan; a plan with no attempt may
                // always be reused.
                return mOptimized ? ReuseDecisionFunctions.NEVER_REUSE : ReuseDecisionFunctions.ALWAYS_REUSE;
            }
        };
    }

    @Override
    public String name() {
        return NAME;
    }

    /**
     * Keeps one RangeFilter per variable. When two filters on the same variable both set a lower
     * or upper bound, the tighter one is kept. Merged entries are new objects.
     */
    static Set<RangeFilter> simplify(final Set<RangeFilter> filters) {
        // Keys by variable and folds clashes with merge, so the result holds one RangeFilter per
        // variable; a variable seen once keeps its original object.
        return Sets.newHashSet(filters.stream().collect(Collectors.toMap(RangeFilter::var, Functions.identity(), RangeFilter::merge)).values());
    }

    /**
     * Bounds on one variable, with either side null when open; equals and hashCode are not
     * overridden, so sets of these use identity.
     */
    private static final class RangeFilter {
        final int mVar;
        RangeBound mLower;
        RangeBound mUpper;

        RangeFilter(final int theVar, final RangeBound theLower, final RangeBound theUpper) {
            mVar = theVar;
            mLower = theLower;
            mUpper = theUpper;
        }

        /**
         * Callers pass only filters on the same variable, and the result takes first's variable.
         * Example: (>= 3, <= 20) merged with (> 5, none) gives (> 5, <= 20).
         */
        static RangeFilter merge(final RangeFilter first,
                                 final RangeFilter second) {
            // of two bounds on the same side the tighter one wins, a missing bound is filled in by
            // the other filter
            return new RangeFilter(first.var(),
                                   tighter(first.mLower, second.mLower, 1),
                                   tighter(first.mUpper, second.mUpper, -1));
        }

        /**
         * The bound further in the given direction (1 for lower bounds, -1 for upper ones), the
         * exclusive one when both have the same value. Null when both are null.
         */
        private static RangeBound tighter(final RangeBound first, final RangeBound second, final int direction) {
            // When one bound is missing the other is returned as is, so merging a lower-only
            // filter with an upper-only filter yields both bounds.
            if (first == null || second == null) {
                return first != null ? first : second;
            }
            // Multiplying by direction makes a positive value mean first is tighter on either
            // side: a larger lower bound or a smaller upper bound. The cast to Literal holds
            // because ranges are built only from literal constants.
            final int cmp = direction * LiteralComparator.asLiteralComparator(true).compare((Literal) first.getBound().getValue().value(),
                                                                                            (Literal) second.getBound().getValue().value());
            // Ties pick the exclusive bound. For lower bounds >= 5 and > 5 the comparison is equal
            // and first is inclusive, so second (> 5) is kept; when both are inclusive, second is
            // kept.
            return (cmp > 0 || (cmp == 0 && !first.isInclusive())) ? first : second;
        }

        int var() {
            return mVar;
        }

        RangeBound lower() {
            return mLower;
        }

        RangeBound upper() {
            return mUpper;
        }
    }
}
