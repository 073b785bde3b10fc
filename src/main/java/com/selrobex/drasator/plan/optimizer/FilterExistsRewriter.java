/*
 * Turns a chain of stacked filters into a join: each exists(body) constraint whose body is both
 * safe and cheap enough becomes a distinct join operand beside the filtered argument. The visitor
 * first flattens the nested filters into exists bodies, other constraints and the first non-filter
 * node below them. Each body then goes through safeToRewrite and a cardinality test in tryRewrite.
 * Accepted bodies are narrowed and de-duplicated by filterVars, then gathered into one scope with
 * the argument. Rejected bodies go back as exists filters, and the other constraints are
 * re-applied on top. safeToRewrite is static so FilterNotExistsRewriter can share it.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionExpression;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.cache.ReuseDecisionFunctions;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;
import com.selrobex.drasator.plan.filter.expr.Exists;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Rewrites filter (exists(*)) into a join of the argument with the distinct exists body.
 */
@OptionalOptimizer
public class FilterExistsRewriter extends VisitingPlanNodeOptimizer {
    public static final String NAME = "filters.exists";

    // Divisors applied to the outer cardinality, depending on whether streaming is preferable.
    private static final int STREAMING_FACTOR = 10;
    /**
     * With an outer cardinality of 1000, a body is accepted below 1000 / 10 = 100 rows when
     * streaming is preferable, and below 1000 / 0.1 = 10000 rows otherwise.
     */
    private static final double NON_STREAMING_FACTOR = 0.1;

    @Override
    public String name() {
        return NAME;
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new JoinStrategyAwareOptimizer(theContext) {
            // Built once per visitor with scope estimation enabled, and reused by every tryRewrite
            // call during this pass.
            private final Costs mCosts = Costs.newCosts(theContext.getReader(), theContext.getExecutionContext()).estimateScopes().build();

            @Override
            protected PlanNode transform(FilterPlanNode theFilter) {
                // Splits the whole run of directly nested filters at once, so each of its exists
                // constraints is considered in a single transform call.
                FlatExists aFlattenResult = flatten(theFilter);

                PlanNode aArg = transform(aFlattenResult.mArg, this);
                Set<Integer> aArgVars = aArg.getAllVars();

                if (!aFlattenResult.mExistsBodies.isEmpty()) {
                    ScopeNode.ScopeNodeBuilder aBuilder = PlanNodes.scope();
                    for (PlanNode aBody : aFlattenResult.mExistsBodies) {

                        // The safety check is made against the untransformed filter argument, and
                        // the body is only transformed first when that check passes.
                        PlanNode transformedBody = safeToRewrite(theFilter.getArg(), aBody) ? transform(aBody, this) : aBody;
                        PlanNode aRewritten = tryRewrite(theFilter.getArg(), transformedBody);

                        // tryRewrite hands back the very same instance when it declines, so an
                        // identity comparison tells whether the cost-estimated body was accepted.
                        if (aRewritten != transformedBody) {
                            aBuilder = aBuilder.join(filterVars(aRewritten, aArgVars));

                        }
                        else {
                            // A declined body is re-applied as an exists filter directly over the
                            // transformed argument, so it stays below any other constraints.
                            aArg = PlanNodes.filter(Expressions.exists(aBody), aArg);
                        }

                    }
                    // The scope is built only when at least one body became a join operand; the
                    // argument is joined in after all of them.
                    if (!aBuilder.getAllNodes().isEmpty()) {
                        aBuilder = aBuilder.join(aArg);
                        return createFilters(aBuilder.build(), aFlattenResult.mOtherExpressions);
                    }
                }
                return createFilters(aArg, aFlattenResult.mOtherExpressions);

            }

            // Each expression wraps the previous root, so the first one collected ends innermost:
            // others [A, B] over X give filter(B, filter(A, X)).
            private PlanNode createFilters(PlanNode theArg, List<Expression> theExpressions) {
                PlanNode aRoot = theArg;

                for (Expression aExpr : theExpressions) {
                    aRoot = PlanNodes.filter(aExpr, aRoot);
                }
                return aRoot;
            }

            // Narrows the accepted body to variables the argument also has, then makes it distinct
            // so duplicate body rows cannot multiply outer rows in the join.
            private PlanNode filterVars(PlanNode theExistsBody, Set<Integer> theScopeVars) {

                PlanNode aBody = theExistsBody;

                if (!theScopeVars.containsAll(theExistsBody.getAllVars())) {
                    // The kept variables are those the body uses that also occur in the argument;
                    // e.g. argument {1,2} and used {1,3} project to {1}.
                    Set<Integer> aVars = Sets.intersection(theScopeVars, CollectVariables.vars(theExistsBody));
                    aBody = PlanNodes.projection(Projection.project(ProjectionExpression.of(aVars)), theExistsBody);
                }

                return aBody instanceof DistinctPlanNode ? aBody : PlanNodes.distinct(aBody);
            }

            // Walks down from the given filter while the argument is itself a filter, sorting each
            // constraint into the exists or the other list in top-down order.
            private FlatExists flatten(FilterPlanNode theFilter) {
                List<PlanNode> aBodies = Collections.emptyList();
                FilterPlanNode aNext = theFilter;
                List<Expression> aOtherConstraints = Collections.emptyList();

                while (true) {
                    if (aNext.getConstraint() instanceof Exists) {
                        // Both lists start as the shared empty list and become a fresh mutable
                        // list on the first add, so chains with no exists allocate nothing for
                        // bodies.
                        aBodies = aBodies.isEmpty() ? Lists.newArrayListWithExpectedSize(1) : aBodies;
                        aBodies.add(((Exists) aNext.getConstraint()).getNode());
                    }
                    else {
                        aOtherConstraints = aOtherConstraints.isEmpty() ? Lists.newArrayListWithExpectedSize(2) : aOtherConstraints;
                        aOtherConstraints.add(aNext.getConstraint());
                    }

                    if (!(aNext.getArg() instanceof FilterPlanNode)) {
                        return new FlatExists(aBodies, aOtherConstraints, aNext.getArg());
                    }

                    aNext = (FilterPlanNode) aNext.getArg();
                }
            }

            private PlanNode tryRewrite(PlanNode outerNode, PlanNode lookupNode) {

                if (!safeToRewrite(outerNode, lookupNode)) {
                    return lookupNode;
                }

                // The body is pre-optimized before costing, and this pre-optimized form is what
                // gets returned on success.
                OptimizationResult rightOptimized = ExistsExpressionOptimizer.preOptimize(lookupNode, theContext);

                PlanNode left = mCosts.costOfAll(outerNode);
                PlanNode right = mCosts.costOfAll(rightOptimized.getPlanNode());

                Cardinality leftCard = left.getCardinality();
                Cardinality rightCard = right.getCardinality();

                assert leftCard.isKnown() && rightCard.isKnown();

                // Use the rewritten body when its cardinality is small relative to the outer node;
                // the threshold depends on whether streaming is preferable.
                if (rightCard.value() < leftCard.value() / (streamingPreferable() ? STREAMING_FACTOR : NON_STREAMING_FACTOR)) {
                    // The body's reuse decision is merged into the visitor's only when the
                    // rewritten body is actually used.
                    mReuseFunction = ReuseDecisionFunctions.combine(mReuseFunction, rightOptimized.getReuseFunction());
                    return right;
                }
                else {
                    return lookupNode;
                }
            }

            @Override
            protected boolean updatedVars() {
                return true;
            }

        };
    }

    /**
     * Check if the exists clause can be rewritten to a join.
     */
    static boolean safeToRewrite(PlanNode theOuterNode, PlanNode theLookupNode) {
        // if there are no common vars there is no point converting to join.
        if (OptimizerUtil.getCommonVars(theOuterNode, theLookupNode).isEmpty()) {
            return false;
        }

        // Variables referenced inside the body, compared below with what the body itself assures.
        Set<Integer> aUsed = CollectVariables.vars(theLookupNode);

        // Example: outer {1,2}, body using {1,3} and assuring {3}; the intersection {3} is not
        // empty, and outer var 1 is used but not assured, so this returns false.
        if (Sets.intersection(aUsed, theLookupNode.getAssuredVars()).isEmpty()) {
            // None of the used variables are assured by the exists part.
            return true;
        }
        // Every outer variable used in the exists part must be assured by the exists part.
        return Streams.stream(theOuterNode.getAllVars())
                .noneMatch(theVar -> !theLookupNode.getAssuredVars().contains(theVar) && aUsed.contains(theVar));
    }

    /**
     * Result holder for flatten; either list may be the shared empty list when nothing of that
     * kind was found.
     */
    private static final class FlatExists {
        final List<PlanNode> mExistsBodies;
        final List<Expression> mOtherExpressions;
        final PlanNode mArg;

        FlatExists(List<PlanNode> theExistsBodies,
                   List<Expression> theExpressions,
                   PlanNode theArg) {
            mExistsBodies = theExistsBodies;
            mOtherExpressions = theExpressions;
            mArg = theArg;
        }
    }
}
