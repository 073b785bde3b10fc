/*
 * Lifts filter constraints off scope members and reapplies them above the rebuilt scope. A
 * constraint is lifted when the filtered node assures every variable it uses. Each member is
 * optimized recursively and the chain of filters on top of it is peeled off. Liftable constraints
 * collect across all members, while the rest are rewrapped around their own member in their
 * original nesting. Equal lifted constraints wrap the scope once.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * If possible, pulls filters closer to the top of the query.
 */
@OptionalOptimizer
public class PullFilters extends VisitingPlanNodeOptimizer {

    public static final String NAME = "filters.pull";

    @Override
    public String name() {
        return NAME;
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new OptimizingVisitor() {
            @Override
            protected PlanNode transform(ScopeNode scope) {
                // Members are cleared so each can be re-added in its rewritten, filter-stripped
                // form.
                ScopeNode.ScopeNodeBuilder builder = scope.toBuilder()
                        .clearNodes();
                // Lifted constraints gather across all members, while non-pullable ones belong to
                // the current member only.
                Deque<Expression> filters = new ArrayDeque<>();
                Deque<Expression> nonPullableFilters = new ArrayDeque<>();
                scope.getAllNodes().forEach(n -> {
                    PlanNode child = optimize(n);

                    while (child instanceof FilterPlanNode) {
                        FilterPlanNode filterNode = (FilterPlanNode) child;
                        Set<Integer> unassuredVarsChild = Sets.difference(filterNode.getArg().getAllVars(), filterNode.getArg().getAssuredVars());
                        Set<Integer> exprVars = CollectVariables.vars(filterNode.getConstraint());
                        // A constraint is pullable if it uses no variable its argument may leave
                        // unbound and at least one of the argument's variables. A test on an
                        // assured ?x is lifted, while one on an unassured ?y, or one naming none
                        // of the argument's variables, stays.
                        if (Sets.intersection(unassuredVarsChild, exprVars).isEmpty() && !Sets.intersection(filterNode.getArg().getAllVars(), exprVars).isEmpty()) {
                            filters.addFirst(filterNode.getConstraint());
                        } else {
                            nonPullableFilters.addFirst(filterNode.getConstraint());
                        }
                        child = filterNode.getArg();
                    }

                    // Outer filters are peeled first and each is pushed to the front, so this loop
                    // rebuilds innermost first. F1(F2(x)) gives the deque [c2, c1] and is restored
                    // as F1(F2(x)).
                    for (Expression pending : nonPullableFilters) {
                        child = PlanNodes.filter(pending, child);
                    }
                    builder.join(child);
                    // Cleared so one member's constraints are not wrapped around the next member.
                    nonPullableFilters.clear();
                });
                PlanNode arg = builder.build();
                // Expressions equal to one already applied, for example the same test lifted from
                // two members, are skipped.
                Set<Expression> reappliedExpressions = Sets.newHashSet();
                for (Expression filter : filters) {
                    if (reappliedExpressions.add(filter)) {
                        arg = PlanNodes.filter(filter, arg);
                    }
                }
                return arg;
            }

        };
    }

}
