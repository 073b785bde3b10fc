package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.ConstantPathTerminal;
import com.selrobex.drasator.plan.ConstantSortedPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.MaterializedSolutionsPlanNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PathTerminal;
import com.selrobex.drasator.plan.PathTerminalVisitor;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.PlanVarInfo;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathEvaluationInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SortType;
import com.selrobex.drasator.plan.VariablePathTerminal;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.filter.BaseExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.util.SortTypeUtils;
import com.drasator.stark.Resource;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableObject;

import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Selects sort keys for the children of set operations. An order compatible with the preferred sort keys of the
 * parent is chosen when possible; otherwise a scan uses its cheapest index order.
 */
public final class SetOperatorSortType extends VisitingPlanNodeOptimizer {

    private final SortKeyPreferences mPreferredSortKeys;

    SetOperatorSortType() {
        this(SortKeyPreferences.noPreferences());
    }

    SetOperatorSortType(SortKeyPreferences thePreferredSortKeys) {
        mPreferredSortKeys = thePreferredSortKeys;
    }

    @Override
    public String name() {
        return "sort.type.set";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        return new Visitor(theContext, mPreferredSortKeys);
    }

    /**
     * Returns the sort key of the given scan node that is preferred by the given sort key preferences.
     * A key equal to the context variable is used only if no other preference is compatible.
     *
     * @param theNode a scan node
     * @param thePreferredSortKeys query variable names of preferred sort keys
     * @return a preferred sort type, or {@link SortType#UNSORTED} if none is compatible
     */
    static SortType getPreferredSortType(final ScanNode theNode, final SortKeyPreferences thePreferredSortKeys) {
        if (thePreferredSortKeys.isEmpty()) {
            return SortType.UNSORTED;
        }

        // With no context, -1 is used as the context name; a preferred key is held back only when
        // it equals this value.
        int aContextVarName = theNode.getContext() == null ? -1 : theNode.getContext().getName();

        SortType aSortType = SortType.UNSORTED;
        SortType aReservedSortType = SortType.UNSORTED;

        // Preferences are tried in the iteration order of getVarNames. The first compatible key
        // other than the context variable wins at once. A compatible context key is kept in
        // reserve and the search goes on. Example: preferences {?g, ?s} on a scan in graph ?g that
        // is compatible with both gives ?s; if only ?g is compatible, it gives ?g.
        for (final int aPreferredKey : thePreferredSortKeys.getVarNames()) {
            aSortType = selectSortKey(theNode, aPreferredKey);

            if (aSortType.isSorted()) {
                if (aSortType.getSingleSortKey() != aContextVarName) {
                    break;
                }
                else {
                    aReservedSortType = aSortType;
                    // Reset so that a context match alone does not end the search as sorted; the
                    // reserve is applied after the loop.
                    aSortType = SortType.UNSORTED;
                }
            }
        }

        // The reserved context key is used only if no other preference was compatible.
        if (!aSortType.isSorted() && aReservedSortType.isSorted()) {
            aSortType = aReservedSortType;
        }

        return aSortType;
    }

    /**
     * Return {@link SortType#by(int) sort type} if it is compatible with the scan node; otherwise return {@link SortType#UNSORTED}.
     *
     * @param theNode a scan node
     * @param thePreferredKey a preferred sort key
     * @return a sort type for the preferred sort key if it is compatible or {@link SortType#UNSORTED}.
     */
    private static SortType selectSortKey(ScanNode theNode, int thePreferredKey) {
        return theNode.getSortType().isCompatible(thePreferredKey) ? SortType.by(thePreferredKey) : SortType.UNSORTED;
    }

    /**
     * Set the sort types for {@link PlanNode} children of set operations based on the surrounding tree.
     */
    private static class Visitor extends SortKeyVisitor {

        final PlanVarInfo mPlanVarInfo;
        protected final IndexReader mReader;
        private final OptimizationContext mOptimizationContext;

        Visitor(final OptimizationContext theContext, final SortKeyPreferences theSortKeyPreferences) {
            super(theSortKeyPreferences);
            mPlanVarInfo = theContext.getPlanVarInfo();
            mReader = theContext.getReader();
            mOptimizationContext = theContext;
        }

        @Override
        protected PlanNode transform(final ServicePlanNode theNode) {
            // do not descend into service nodes
            return theNode;
        }

        @Override
        protected PlanNode transform(final PathPlanNode theNode) {
            PathTerminal aStart = optimizeTerminalPattern(theNode.getPathStart());
            PathTerminal aEnd = optimizeTerminalPattern(theNode.getPathEnd());
            // Pattern terminals are always rebuilt as new instances, so any pattern end makes this
            // true. Variable and constant terminals keep their identity.
            if (aStart != theNode.getPathStart() || aEnd != theNode.getPathEnd()) {
                // node has changed so return new node
                return theNode.toBuilder().pathStart(aStart).pathEnd(aEnd).build();
            }
            else {
                // no change so do default behavior
                return super.transform(theNode);
            }
        }

        /**
         * Set sort type of the {@link PatternPathTerminal} arg if it is present using its projected value.
         */
        private PathTerminal optimizeTerminalPattern(final PathTerminal theTerminal) {
            return theTerminal.accept(new PathTerminalVisitor<PathTerminal>() {

                @Override
                public PathTerminal visit(VariablePathTerminal theTerminal) {
                    return theTerminal;
                }

                @Override
                public PathTerminal visit(ConstantPathTerminal theTerminal) {
                    return theTerminal;
                }

                @Override
                public PathTerminal visit(PatternPathTerminal theTerminal) {
                    // The pattern gets a weak preference for the terminal's variable.
                    return new PatternPathTerminal(theTerminal.getVariable(),
                                                   withPreferences(theTerminal.getPattern(),
                                                                   SortKeyPreferences.weak(theTerminal.getVariable())));
                }
            });
        }

        @Override
        protected PlanNode transform(final ScanNode theNode) {
            // for the simple profile, when export order can be used, scan the SPO index unsorted if it is available
            if (mOptimizationContext.getPlanProfile() == PlanProfile.SIMPLE &&
                PlanUtil.useExportOrder(theNode.getSubject(), theNode.getPredicate(), theNode.getObject(), theNode.getContext(), mPlanVarInfo)) {
                if (mReader.getOrders().contains(IndexOrder.SPO)) {
                    return theNode.toBuilder()
                                  .order(IndexOrder.SPO)
                                  .sortType(SortType.UNSORTED)
                                  .build();
                }
            }

            assert PlanUtil.isValidFor(theNode.getOrder(), theNode.getSubject(), theNode.getPredicate(), theNode.getObject()) : "Scan has an invalid index order: " + PlanUtil.toString(theNode);

            PlanNode aNode;
            // The initialized node may no longer be a scan. It is then returned as is, with no
            // sort choice and no reuse function.
            if ((aNode = OptimizerUtil.assertSortTypeInitialized(theNode, mOptimizationContext)) instanceof ScanNode) {
                ScanNode aResult = (ScanNode) aNode;
                if (mPreferredSortKeys.isEmpty()) {
                    aResult = withCheapestIndexOrder(aResult);
                }
                else {
                    // if there is a preferred sort key, we select a compatible preference
                    final SortType aSortType = getPreferredSortType(aResult, mPreferredSortKeys);
                    aResult = aResult.toBuilder().sortType(aSortType).build();

                    // Only weak preferences may go unsatisfied here; strong ones trip the
                    // assertion.
                    if (!aResult.getSortType().isSorted()) {
                        assertWeakPreferences(theNode);

                        // otherwise, fall back to cheapest because there are no compatible preferences
                        aResult = withCheapestIndexOrder((ScanNode) aNode);
                    }
                }

                // This runs for every scan result, whether its order came from preferences or from
                // cost.
                setReuseDecisionFunction(aResult);

                return aResult;
            }

            return aNode;
        }

        private void assertWeakPreferences(final PlanNode node) {
            assert mPreferredSortKeys.isEmpty() || !mPreferredSortKeys.isStrong() : "Sort preferences " + mPreferredSortKeys.getVarNames() + " cannot be satisfied for:\n" + PlanUtil.toString(node);
        }

        private void setReuseDecisionFunction(final ScanNode theScan) {
            // restrict reuse of the scan results when the context is an unbound variable and the scan
            // is not ordered so that facts of the same context are consecutive
            final SortType aSortType = theScan.getSortType();
            final QueryTerm aContext = theScan.getContext();
            final int aContextVarName = aContext == null ? -1 : aContext.getName();
            final IndexOrder aOrder = theScan.getOrder();

            // active graph of the scan's scope
            final Set<Resource> aActiveGraph = mOptimizationContext.getCachedActiveGraph().getQueryDataset().getActiveGraph(theScan.getScope());
            // Reuse is limited only when the context is unbound or absent and the active graph
            // holds a wildcard. Then one of two cases must hold. Either the index order puts
            // context last and the reader lacks that order, or the scan is sorted by a non-context
            // key while the order starts with context. In both cases, facts of one context are not
            // consecutive in the results.
            if ((aContext == null || aContext.isVariable()) && Iterables.any(aActiveGraph, Contexts::isWildcard) && // query is over all named/default contexts (wildcard)
                ((aOrder.isContextLast() &&
                  !mReader.getOrders().contains(aOrder))       // context is last in an index ordering the reader does not have
                 ||
                 (aSortType.isSorted() &&
                  aSortType.getSingleSortKey() != aContextVarName &&
                  aOrder.isContextFirst())    // sorted by something other than the context while the ordering starts with the context
                )) {

                // These orderings are reached only when the data has at most one context.
                assert mReader.hasSingleContext() || mReader.isEmpty();

                // This only ever sets the restrictive function; it is never reset here to a looser
                // one.
                mReuseFunction = ReuseDecisionFunctions.REUSE_IF_SINGLE_CONTEXT; // reuse only if there is a single context in the data
            }
        }

        /**
         * Use the cheapest index order for the scan node among its possible sort keys.
         *
         * @param theScan a scan node
         * @return a cheapest index order scan node
         */
        private ScanNode withCheapestIndexOrder(final ScanNode theScan) {
            ScanNode aCheapest = null;
            double aMinCost = Double.POSITIVE_INFINITY;
            // The comparison is strict, so on equal costs the first key in iteration order is
            // kept. A cost of NaN or positive infinity is never chosen.
            for (int aSortKey : theScan.getSortType().getSortKeys()) {
                final ScanNode aScan = theScan.toBuilder()
                                    .sort(aSortKey)
                                    .build();
                final double aCost = aScan.getCost();
                if (aCost < aMinCost) {
                    aCheapest = aScan;
                    aMinCost = aCost;
                }
            }

            // The scan must offer at least one sort key with a finite cost, or nothing is
            // selected.
            assert aCheapest != null;
            assert aCheapest.getOrder() != null;
            return aCheapest;
        }

        @Override
        protected PlanNode transform(final FilterPlanNode theFilter) {
            // The value stays null when the constraint holds no EXISTS, which differs from EXISTS
            // expressions that assure no variables. The assured variables of every EXISTS are
            // gathered into one set.
            final Mutable<Set<Integer>> aExistsVars = new MutableObject<>();
            theFilter.getConstraint()
                     .accept(new BaseExpressionVisitor() {
                         @Override
                         public void visit(final Exists theExpr) {
                             final Set<Integer> aVars = aExistsVars.getValue();
                             if (aVars == null) {
                                 aExistsVars.setValue(Sets.newHashSet(theExpr.getNode().getAssuredVars()));
                             }
                             else {
                                 aVars.addAll(theExpr.getNode().getAssuredVars());
                             }
                         }
                     });

            if (aExistsVars.getValue() != null) {
                // Only preferred keys that an EXISTS also assures are passed down, always as weak.
                // If there are preferences but none overlap, the filter gets the default
                // transform.
                final Set<Integer> aCombined = Sets.intersection(mPreferredSortKeys.getVarNames(), aExistsVars.getValue());
                if (!aCombined.isEmpty()) {
                    // TODO: prefer the most specific: by MBR or having the results sorted by context?
                    return unaryVisit(theFilter, SortKeyPreferences.weak(aCombined));
                }
                else if (mPreferredSortKeys.isEmpty()) {
                    // With no outer preferences, all variables assured by EXISTS become weak
                    // preferences for the argument.
                    return unaryVisit(theFilter, SortKeyPreferences.weak(aExistsVars.getValue()));
                }
            }
            return unaryTransform(theFilter);
        }

        @Override
        protected PlanNode transform(final BindPlanNode theNode) {
            final SortKeyPreferences aBindPrefs = getPreferencesForArgument(theNode);

            final PlanNode aArg = withPreferences(theNode.getArg(), aBindPrefs);
            final SortType aValidSortType = SortTypeUtils.forBind(theNode.getBindings(), aArg.getSortType());

            return setSortTypeWithConstants(theNode, aArg, aValidSortType);
        }

        /**
         * Strip any preferred key from the preferences that are bound in the dictionary of {@link BindPlanNode}.
         */
        private SortKeyPreferences getPreferencesForArgument(final BindPlanNode bind) {
            // If no binding value is a QueryTerm, the preferences pass through unchanged.
            if (mPreferredSortKeys.isEmpty() || bind.getBindings().values().stream().noneMatch(v -> v instanceof QueryTerm)) {
                return mPreferredSortKeys;
            }

            // A variable bound to a constant cannot be sorted on below the BIND, so it is dropped.
            // A variable bound from another variable adds the source, since ordering by the source
            // orders the target. Example: preferences {?x} with BIND(?y AS ?x) give {?x, ?y}; with
            // BIND(1 AS ?x) they give none.
            final Set<Integer> copy = new HashSet<>(mPreferredSortKeys.getVarNames());
            bind.getBindings().forEach((var, expr) -> {
                if (expr instanceof Constant) {
                    // if it is bound to a constant, remove the owned variable name from preferences
                    copy.remove(var);
                }
                else if (expr instanceof Variable) {
                    copy.add(((Variable) expr).getName());
                }
            });
            if (copy.isEmpty()) {
                return SortKeyPreferences.noPreferences();
            }
            // The result keeps the strength of the outer preferences.
            return mPreferredSortKeys.isStrong() ? SortKeyPreferences.strong(copy) : SortKeyPreferences.weak(copy);
        }

        /**
         * Strip any preferred key from the preferences that are not listed on the rhs and not specialized by lhs of a {@link ProjectionPlanNode}.
         */
        private SortKeyPreferences getPreferencesForArgument(final ProjectionPlanNode node) {
            final Projection projection = node.getProjection();
            if (mPreferredSortKeys.isEmpty()
                || projection.isMultiplexed()) {
                return mPreferredSortKeys;
            }

            // for non-multiplexed nodes, the rhs must be propagated
            final ProjectionExpression pe = projection.iterator().next();

            // When every target is projected from a source of the same name, the preferences need
            // no rewriting.
            if (Iterables.all(pe,  e -> e.getProjectionSource().getName() == e.getProjectionTarget())) {
                return mPreferredSortKeys;
            }
            // This follows the same rule as for BIND. Example: preferences {?b} with ?a AS ?b give
            // {?b, ?a}; a constant projected as ?b removes ?b.
            final Set<Integer> copy = new HashSet<>(mPreferredSortKeys.getVarNames());
            pe.forEach(e -> {
                if (e.getProjectionSource() instanceof Constant) {
                    // if it is bound to a constant, remove the owned variable name from preferences
                    copy.remove(e.getProjectionTarget());
                }
                else if (e.getProjectionSource() instanceof Variable) {
                    copy.add(e.getProjectionSource().getName());
                }
            });
            if (copy.isEmpty()) {
                return SortKeyPreferences.noPreferences();
            }
            return mPreferredSortKeys.isStrong() ? SortKeyPreferences.strong(copy) : SortKeyPreferences.weak(copy);
        }

        @Override
        protected PlanNode transform(final ProjectionPlanNode theNode) {
            final SortKeyPreferences aProjectionPrefs = getPreferencesForArgument(theNode);
            final PlanNode aArg = withPreferences(theNode.getArg(), aProjectionPrefs);
            final SortType aValidSortType = SortTypeUtils.forProjection(aArg.getSortType(), theNode.getProjection());

            return setSortTypeWithConstants(theNode, aArg, aValidSortType);
        }

        /**
         * Use a sort var that intersects with given preferences.
         */
        private PlanNode setSortTypeWithConstants(final ConstantSortedPlanNode theNode, final PlanNode theArg, final SortType theSortType) {
            final SortType aSortType;
            // With preferences, only the argument's sort keys that are also preferred are used;
            // the first of that set in iteration order is taken.
            final Set<Integer> aSortKeys = mPreferredSortKeys.isEmpty() ? theSortType.getSortKeys() : Sets.intersection(mPreferredSortKeys.getVarNames(), theSortType.getSortKeys());
            if (!aSortKeys.isEmpty()) {
                // use a sort var that intersects with given preferences
                aSortType = SortType.by(aSortKeys.iterator().next());
            }
            else {
                assertWeakPreferences(theNode);

                // otherwise fall back to the arg sort by
                aSortType = SortType.by(theSortType.getSingleSortKey());
            }
            return theNode.toBuilder()
                            .arg(theArg)
                            .sortType(aSortType)
                            .build();
        }

        @Override
        protected PlanNode transform(final PropertyPathPlanNode theNode) {
            final PropertyPathEvaluationInfo aEvalInfo = theNode.getEvaluationInfo();
            final QueryTerm aStart = theNode.getPathStart();
            final QueryTerm aEnd = theNode.getPathEnd();

            // With a start-node pattern, only that pattern gets preferences, keyed on the path
            // start. The path itself gets none, and evaluation is fixed without any reversal.
            if (aEvalInfo.getPathStartNodes() != null) {
                final SortKeyPreferences aPreferences = combinePreferences(SortType.by(aStart.getName()));

                final PlanNode aStartNodes = withPreferences(aEvalInfo.getPathStartNodes(), aPreferences);
                return theNode.toBuilder()
                              .evaluationInfo(theNode.getEvaluationInfo().toBuilder()
                                                     .startPattern(aStartNodes)
                                                     .fixed(true)
                                                     .build())
                              .path(withPreferences(theNode.getPath(), SortKeyPreferences.noPreferences()))
                              .build();
            }

            final SortKeyPreferences aPreferences = combinePreferences(theNode.getSortType());

            // With a minimum length of zero, the path gets no preferences unless it is a scan.
            final PlanNode aPathExpr = withPreferences(theNode.getPath(),
                                                       theNode.getMinLength() == 0L && theNode.getPath().getType() != PlanNodeType.Scan ? SortKeyPreferences.noPreferences() : aPreferences);

            final PropertyPathEvaluationInfo.Builder aEvalInfoBuilder = aEvalInfo.toBuilder();
            boolean aReverse = false;
            if (aStart.isVariable() && aEnd.isVariable()) {
                if (theNode.getMinLength() == 0L) {
                    // with a min length of zero, check the preferences for either side
                    aReverse = aPreferences.getVarNames().contains(aEnd.getName()) &&
                               !aPreferences.getVarNames().contains(aStart.getName());
                }
                else {
                    // otherwise check which side the path expression is sorted by
                    aReverse = aPathExpr.getSortType().isCompatible(aEnd.getName()) &&
                               !aPathExpr.getSortType().isCompatible(aStart.getName());
                }
            }

            // Direction is flipped only when it is not already fixed. Since every result here is
            // fixed, a second pass over the same node does not flip it back.
            if (aReverse && !aEvalInfo.isFixed()) {
                aEvalInfoBuilder.reversed(!aEvalInfo.isReversed());
            }
            PropertyPathPlanNode aResult = theNode.toBuilder()
                                                  .path(aPathExpr)
                                                  .evaluationInfo(aEvalInfoBuilder.fixed(true)
                                                                                  .build())
                                                  .build();

            assert aResult.getSortType().isFixed();
            return aResult;
        }

        @Override
        protected PlanNode transform(final MaterializedSolutionsPlanNode theNode) {
            // materialized solutions are returned unchanged
            return theNode;
        }

        private SortKeyPreferences combinePreferences(final SortType theSortType) {
            // Keys shared by the outer preferences and the sort type keep their strength. Failing
            // that, strong preferences pass through whole. A simple sorted type then yields weak
            // preferences on its own keys. In all other cases there are none.
            final Set<Integer> aCombinedPreference = Sets.intersection(mPreferredSortKeys.getVarNames(), theSortType.getSortKeys());
            SortKeyPreferences aPreferences = SortKeyPreferences.noPreferences();
            if (!aCombinedPreference.isEmpty()) {
                aPreferences = mPreferredSortKeys.isStrong() ? SortKeyPreferences.strong(aCombinedPreference) : SortKeyPreferences.weak(aCombinedPreference);
            }
            else if (mPreferredSortKeys.isStrong()) {
                aPreferences = mPreferredSortKeys;
            }
            else if (theSortType.isSimpleSorted()) {
                aPreferences = SortKeyPreferences.weak(theSortType.getSortKeys());
            }
            return aPreferences;
        }

        @Override
        PlanNode withPreferences(final PlanNode theNode, final SortKeyPreferences thePreferredSortKeys) {
            final PlanNode result = super.withPreferences(theNode, thePreferredSortKeys);

            // Every subtree returned here must have a fixed sort type.
            assert result.getSortType().isFixed();

            // Strong, non-empty preferences must be met by the resulting sort type; weak ones may
            // be ignored.
            if (thePreferredSortKeys.isStrong() && !thePreferredSortKeys.isEmpty()) {
                assert mNode.getSortType().isCompatible(thePreferredSortKeys.getVarNames())
                        : "Unable to satisfy sort key preferences " + thePreferredSortKeys.getVarNames() + " for:\n" + PlanUtil.toString(theNode);
            }

            return result;
        }
    }
}
