package com.selrobex.drasator.plan.optimizer;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.IntObjectScatterMap;
import com.carrotsearch.hppc.cursors.IntObjectCursor;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.mutable.MutableInt;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * This optimizer finds all complex order by expressions and replaces them with an auxiliary variable.
 * <p>
 * An order by expression is a sort key that isn't a variable, e.g.
 * <pre>
 *     SELECT *
 *     WHERE {
 *     ?s p o .
 *     ?x q ?y
 *     }
 *     ORDER BY ?x DESC(lang(STR(?y)))
 * </pre>
 * </p>
 * <p>
 * Each such expression is bound to a fresh variable below the ORDER BY; plain variables are left as they are.
 *
 * <pre>
 *     SELECT *
 *     WHERE {
 *         ?s p o .
 *         ?x q ?y .
 *         BIND(lang(STR(?y)) AS ?v1)
 *     }
 *     ORDER BY ?x DESC(?v1)
 * </pre>
 */
final class RewriteOrderByExpressions extends VisitingPlanNodeOptimizer {
    @Override
    public String name() {
        return "orderby.rewrite";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new OptimizingVisitor() {
            // Set once any ORDER BY is rewritten, so updatedVars reports that new variables were
            // introduced.
            private boolean mUpdatedVars = false;

            @Override
            protected boolean updatedVars() {
                return mUpdatedVars;
            }

            @Override
            protected PlanNode transform(OrderPlanNode theOrder) {
                // Map aux -> expression
                final IntObjectMap<Expression> aAuxVarMap = new IntObjectScatterMap<>(2);
                final List<OrderBy> aClauses = Lists.newArrayListWithExpectedSize(theOrder.getOrder().size());
                // The argument is transformed before any BIND is placed on top of it.
                PlanNode aArg = transform(theOrder.getArg(), this);
                // Holds the variable returned for the previous complex key, so the next fresh id
                // counts on from it.
                Variable aAuxVar = null;
                boolean aRewritten = false;
                for (OrderBy aOrderBy : theOrder.getOrder()) {
                    if (aOrderBy.getExpression() instanceof Variable) {
                        aClauses.add(aOrderBy);
                    }
                    else {
                        aRewritten = true;
                        // The lookup and max-variable scan use the transformed argument.
                        aAuxVar = getOrderByVariable(aOrderBy.getExpression(), aArg, aAuxVarMap, aAuxVar);

                        aClauses.add(aOrderBy.isAscending()
                                     ? OrderBy.asc(aAuxVar)
                                     : OrderBy.desc(aAuxVar));
                    }
                }

                // If we didn't rewrite anything, no need to make/add a bind node and stack bind nodes
                if (aRewritten) {
                    // The map is empty when every complex key matched an existing BIND below. In
                    // that case only the clauses change and no BIND is added.
                    if (!aAuxVarMap.isEmpty()) {
                        BindPlanNode.BindPlanNodeBuilder aBindBuilder = PlanNodes.bind();
                        for (IntObjectCursor<Expression> c : aAuxVarMap) {
                            aBindBuilder.bindTo(c.key, c.value);
                        }

                        aArg = aBindBuilder.arg(aArg).build();
                    }

                    mUpdatedVars = true;
                    return theOrder.toBuilder().arg(aArg).orderBy(aClauses).build();
                }
                // The same instance is returned when nothing changed, so unchanged subtrees are
                // kept by reference.
                return aArg != theOrder.getArg() ? theOrder.toBuilder().arg(aArg).build() : theOrder;
            }

            private Variable getOrderByVariable(Expression theExpression, PlanNode theArg, IntObjectMap<Expression> theAuxVarBindings, Variable theLastFreshVar) {
                // If the immediate argument is a BIND with an equal expression, its variable is
                // reused instead of binding the expression again. Only that one node is checked.
                if (theArg instanceof BindPlanNode) {
                    for (Map.Entry<Integer, Expression> theEntry : ((BindPlanNode) theArg).getBindings().entrySet()) {
                        if (theEntry.getValue().equals(theExpression)) {
                            return Expressions.variable(theEntry.getKey());
                        }
                    }
                }

                final MutableInt aFreshVar = new MutableInt(-1);
                // Without a previous fresh aux variable, the fresh id is one past the largest variable
                // in the parents, the argument and the aux bindings. If parents use up to 5 and the
                // argument up to 7, it is 8; with no variables anywhere, -1 becomes 0.
                if (theLastFreshVar != null && theAuxVarBindings.containsKey(theLastFreshVar.getName())) {
                    // Continue counting after the last auxiliary variable
                    aFreshVar.setValue(theLastFreshVar.getName() + 1);
                }
                else {
                    // The new variable has to be disjoint from other vars. To ensure disjointedness
                    // we just start counting from the max variable
                    mParentNodes.forEach(parent -> aFreshVar.setValue(Math.max(getMaxUsedVar(parent), aFreshVar.getValue())));
                    aFreshVar.setValue(Math.max(getMaxUsedVar(theArg), aFreshVar.getValue()));
                    for (IntObjectCursor<Expression> c : theAuxVarBindings) {
                        aFreshVar.setValue(Math.max(c.key, aFreshVar.getValue()));
                    }
                    aFreshVar.increment();
                }

                theAuxVarBindings.put(aFreshVar.getValue(), theExpression);

                return Expressions.variable(aFreshVar.getValue());
            }
        };
    }

    private int getMaxUsedVar(PlanNode node) {
        // Returns -1 for a node with no variables.
        return node.getAllVars().stream().max(Comparator.naturalOrder()).orElse(-1);
    }

}
