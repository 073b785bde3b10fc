/*
 * Turns a filter whose constraint is a disjunction of equalities between one expression and
 * variable-free values into an IN filter, and a conjunction of such inequalities into a NOT IN
 * filter. The visitor first transforms the filter's children, then splits the filter's
 * conjunctions into stacked filters. Only the top filter of that stack is matched.
 * extractSubExpressions walks the junction tree and groups the compared values by the expression
 * they are compared with.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.And;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;
import com.selrobex.drasator.plan.filter.expr.Compare;
import com.selrobex.drasator.plan.filter.expr.Or;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Rewrites disjunctions of equalities on a single variable into {@code IN} filters and conjunctions of
 * inequalities on a single variable into {@code NOT IN} filters.
 */
@OptionalOptimizer
public class BooleanFilterRewriter extends VisitingPlanNodeOptimizer {

    @Override
    public String name() {
        return "filters.or";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        return new Visitor();
    }

    private static class Visitor extends OptimizingVisitor {

        public Visitor() {
            super(EnumSet.of(Flag.OPTIMIZE_SERVICE_BODY), Collections::emptyList);
        }

        @Override
        protected PlanNode transform(final FilterPlanNode theNode) {
            // Children are rewritten first, and the result may no longer be a filter, so it is
            // type-checked before use.
            PlanNode aTransformed = super.transform(theNode);

            if (aTransformed instanceof FilterPlanNode) {
                // After this step the top filter holds a single conjunct, and its arg carries the
                // remaining conjuncts as further filters.
                FilterPlanNode aFilter = decompose((FilterPlanNode) aTransformed);
                Expression aExpression = aFilter.getConstraint();

                if (aExpression instanceof Or) {
                    // Example: ?x = 1 || ?x = 2 yields {?x: {1, 2}}, which becomes IN(?x, [1, 2]).
                    Map<Expression, Set<Expression>> aExtracted = extractSubExpressions(aExpression, Or.class, Compare.Op.EQ);

                    // A single key means every disjunct compared the same expression; ?x = 1 || ?y
                    // = 2 gives two keys and is left as it is.
                    if (aExtracted.size() == 1) {
                        Map.Entry<Expression, Set<Expression>> aPair = aExtracted.entrySet().iterator().next();
                        return PlanNodes.filter(Expressions.in(aPair.getKey(), Lists.newArrayList(aPair.getValue())), aFilter.getArg());
                    }
                } else if (aExpression instanceof And) {
                    Map<Expression, Set<Expression>> aExtracted = extractSubExpressions(aExpression, And.class, Compare.Op.NE);

                    if (aExtracted.size() == 1) {
                        Map.Entry<Expression, Set<Expression>> aPair = aExtracted.entrySet().iterator().next();
                        // Example: ?x != 1 && ?x != 2 becomes NOT IN(?x, [1, 2]).
                        return PlanNodes.filter(Expressions.not(Expressions.in(aPair.getKey(), Lists.newArrayList(aPair.getValue()))), aFilter.getArg());
                    }
                }

                // The decomposed filter is returned even when nothing was rewritten.
                return aFilter;
            }
            else {
                return aTransformed;
            }
        }

        /**
         * Returns an empty map whenever any leaf fails to match, so a single non-matching branch
         * blocks the rewrite.
         */
        static Map<Expression, Set<Expression>> extractSubExpressions(Expression theExpression, Class<? extends Expression> theJunction, Compare.Op theOp) {
            if (theExpression instanceof Compare) {
                Compare aCmp = (Compare) theExpression;
                if (aCmp.getOp() == theOp) {
                    Set<Integer> aLeftVars = CollectVariables.vars(aCmp.getFirstArg());
                    Set<Integer> aRightVars = CollectVariables.vars(aCmp.getSecondArg());
                    // Either orientation is accepted: 1 = ?x also yields the key ?x.
                    if (aLeftVars.size() == 1 && aRightVars.isEmpty()) {
                        return Collections.singletonMap(aCmp.getFirstArg(), new HashSet<>(Collections.singletonList(aCmp.getSecondArg())));
                    }
                    else if (aRightVars.size() == 1 && aLeftVars.isEmpty()) {
                        return Collections.singletonMap(aCmp.getSecondArg(), new HashSet<>(Collections.singletonList(aCmp.getFirstArg())));
                    }
                    // Both sides contain variables, or neither does.
                    return Collections.emptyMap();
                }
            }
            else if (theJunction.isInstance(theExpression)) {
                // Only the first two arguments of the junction are read, and nested junctions of
                // the same class are handled by recursion.
                Map<Expression, Set<Expression>> aLeft = extractSubExpressions(theExpression.getArgs().get(0), theJunction, theOp);
                if (aLeft.isEmpty()) {
                    return Collections.emptyMap();
                }
                Map<Expression, Set<Expression>> aRight = extractSubExpressions(theExpression.getArgs().get(1), theJunction, theOp);
                if (aRight.isEmpty()) {
                    return Collections.emptyMap();
                }
                else {
                    // Values for the same key are merged by set union, so ?x = 1 || 1 = ?x
                    // collapses to {?x: {1}}.
                    return Streams.concat(aLeft.entrySet().stream(), aRight.entrySet().stream())
                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, Sets::union));
                }
            }
            // Reached for a comparison with another operator or any other expression type.
            return Collections.emptyMap();
        }

        private static FilterPlanNode decompose(FilterPlanNode theFilter) {
            Set<Expression> conjuncts = OptimizerUtil.decomposeConjunctions(theFilter.getConstraint());

            if (conjuncts.size() == 1) {
                return theFilter;
            }
            else {
                FilterPlanNode result = null;
                for (Expression conjunct : conjuncts) {
                    // The first conjunct reuses the original filter's builder, keeping its arg.
                    // Each later conjunct wraps the previous result, so the last conjunct iterated
                    // ends on top.
                    result = (result == null
                            ? theFilter.toBuilder().constraint(conjunct).build()
                            : PlanNodes.filter(conjunct, result));
                }
                return result;
            }
        }
    }
}
