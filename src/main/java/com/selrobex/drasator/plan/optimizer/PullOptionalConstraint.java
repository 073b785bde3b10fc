/*
 * For an outer join with a constraint, splits the constraint into conjuncts and moves those the
 * right operand can check alone into a filter over that operand. The others stay as the join
 * constraint. This runs only when neither operand reads from a graph for which Contexts reports
 * virtual, virtual wildcard or all. localOnly checks each operand's context-bearing binding nodes
 * against the query dataset. Conjuncts needing dictionary access stay in the join when cost
 * estimates show it to be selective.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.BindingPlanNode;
import com.selrobex.drasator.plan.CancellablePlanNodeVisitor;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.HasContext;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;
import com.drasator.stark.Resource;

import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.apache.commons.lang3.mutable.MutableBoolean;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * Moves conjuncts of an OPTIONAL's join constraint into its right-hand-side operand when both operands only access local (non-virtual) graphs
 */
@OptionalOptimizer
public class PullOptionalConstraint extends VisitingPlanNodeOptimizer {

    public static final String NAME = "optionals.constraint.pull";

    @Override
    public String name() {
        return NAME;
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new Visitor(theContext);
    }

    private static class Visitor extends OptimizingVisitor {

        private final OptimizationContext mContext;

        /**
         * Built once per visitor with scope estimation and the plan's variable info; used to
         * re-estimate cardinalities for the selectivity test.
         */
        private final Costs mCosts;

        public Visitor(OptimizationContext context) {
            mContext = context;
            mCosts = Costs.newCosts(context.getExecutionContext())
                    .estimateScopes()
                    .info(context.getPlanVarInfo()).build();
        }

        @Override
        protected PlanNode transform(JoinPlanNode join) {
            // Both operands are optimized first and always placed in the result, even when nothing
            // is pushed.
            PlanNode left = optimize(join.getLeft());
            PlanNode right = optimize(join.getRight());

            QueryDataset dataset = mContext.getCachedActiveGraph().getQueryDataset();

            if (join.getConstraint() != null && localOnly(left, dataset) && localOnly(right, dataset)) {
                // A join constraint reaching this point is expected only on an outer join.
                assert join.isOuter();
                // This mutates the original join node before re-costing, so the test below reads
                // the fresh estimate rather than an earlier one.
                join.setCardinality(Cardinality.UNKNOWN);
                mCosts.costOf(left);
                mCosts.costOf(right);
                mCosts.costOf(join);
                Set<Expression> constraints = OptimizerUtil.decomposeConjunctions(join.getConstraint());
                // Unknown cardinality counts as selective. A join of 100 rows over a right side of
                // 500 is selective, while 500 over 500 is not.
                boolean selectiveJoin = !join.getCardinality().isKnown() || join.getCardinality().value() < right.getCardinality().value();
                // A conjunct naming any left variable cannot be checked on the right alone.
                // Dictionary-access conjuncts stay on a selective join so they run on its smaller
                // output rather than on every right-hand row.
                Predicate<Expression> shouldNotPush = expr -> usesVarFrom(expr, left) ||
                        PlanUtil.requiresDictionaryAccess(expr, mContext.getPlanVarInfo()) && selectiveJoin;
                Expression remains = null, pushed = null;
                // Null acts as the identity, so the first conjunct is taken as is.
                BiFunction<Expression, Expression, Expression> and = (l, r) -> l == null ? r : Expressions.and(l, r);
                for (Expression conjunct : constraints) {
                    if (shouldNotPush.test(conjunct)) {
                        remains = and.apply(remains, conjunct);
                    } else {
                        pushed = and.apply(pushed, conjunct);
                    }
                }
                // For ?a > 5 && ?b = ?c with ?b bound on the left, the first conjunct moves into
                // the right filter and the second remains. If every conjunct is pushed, remains is
                // null and the join gets no constraint.
                if (pushed != null) {
                    return join.toBuilder()
                            .left(left)
                            .right(PlanNodes.filter(pushed, right))
                            .constraint(remains)
                            .build();
                }
            }
            // When nothing qualifies, the join keeps its original constraint, with optimized
            // operands.
            return join.toBuilder().left(left).right(right).build();
        }

        /**
         * Returns false as soon as a node that is both HasContext and BindingPlanNode may read a
         * flagged graph. No context means the default graphs, a variable context means the named
         * graphs, and a constant context is checked directly.
         */
        private boolean localOnly(PlanNode pattern, QueryDataset dataset) {
            boolean defVg = mayContainVG(dataset.getDefaultGraphs());
            boolean namedVg = mayContainVG(dataset.getNamedGraphs());
            MutableBoolean result = new MutableBoolean(true);
            pattern.accept(new CancellablePlanNodeVisitor() {
                private void vgsDetected() {
                    result.setValue(false);
                    // Visiting stops at the first detection, since one is enough to decide.
                    cancel();
                }

                @Override
                protected void defaultVisit(PlanNode node) {
                    if (node instanceof HasContext && node instanceof BindingPlanNode) {
                        QueryTerm cxt = ((HasContext) node).getContext();
                        if (cxt == null) {
                            if (defVg) vgsDetected();
                        } else if (Expressions.isVariable(cxt)) {
                            if (namedVg) vgsDetected();
                        } else if (Expressions.isConstant(cxt)) {
                            // A constant context is read as a Resource to test that graph
                            // directly.
                            Resource graph = (Resource) cxt.getValue().value();
                            if (Contexts.isVirtualOrVirtualWildcard(graph) || Contexts.isAll(graph)) {
                                vgsDetected();
                            }
                        }
                    }
                }
            });
            return result.booleanValue();
        }

        /**
         * True if any graph in the set is one Contexts reports as virtual, virtual wildcard or
         * all; an empty set gives false.
         */
        private boolean mayContainVG(ImmutableSet<Resource> graphs) {
            return graphs.stream().anyMatch(g -> Contexts.isVirtualOrVirtualWildcard(g) || Contexts.isAll(g));
        }

        /**
         * True if any variable of the expression is among the node's variables.
         */
        private boolean usesVarFrom(Expression expr, PlanNode node) {
            return CollectVariables.any(expr, v -> node.getAllVars().contains(v));
        }
    }
}
