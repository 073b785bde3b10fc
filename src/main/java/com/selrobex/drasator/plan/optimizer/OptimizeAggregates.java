/*
 * Rewrites the aggregates of each group node so that every aggregate argument is a variable, COUNT
 * is simplified where that is allowed, and identical aggregates are computed once. The visitor
 * rewrites a group's body first, then scans its aggregates: argument expressions move into a bind
 * node under the group, and repeated aggregates are dropped from the group and bound again above
 * it from the one kept copy. The flag mUpdatedVars records that variables changed.
 */
package com.selrobex.drasator.plan.optimizer;

import com.carrotsearch.hppc.IntIntMap;
import com.carrotsearch.hppc.IntIntScatterMap;
import com.carrotsearch.hppc.ObjectIntHashMap;
import com.carrotsearch.hppc.ObjectIntMap;
import com.carrotsearch.hppc.cursors.IntIntCursor;
import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.SimpleVarInfos;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Aggregates;
import com.selrobex.drasator.plan.aggregates.Count;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Variable;
import com.selrobex.drasator.plan.util.BindNodeUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

final class OptimizeAggregates extends VisitingPlanNodeOptimizer {

    @Override
    public String name() {
        return "aggregates.bind";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new OptimizingVisitor(OptimizingVisitor.Flag.OPTIMIZE_SERVICE_BODY) {

            // Kept on the visitor, so it is shared by every group node visited. Once one group
            // sets it, each later group is rebuilt too, and updatedVars() reports it.
            boolean mUpdatedVars = false;

            @Override
            protected PlanNode transform(GroupPlanNode theNode) {
                // recurse on body eagerly
                theNode.getArg().accept(this);

                // optimize aggregate
                Map<Integer, Aggregate> aAggregates = theNode.getAggregates();
                // After accept, getNode() holds the rewritten body, which may differ from
                // theNode.getArg().
                final PlanNode aArg = getNode();
                // Maps each distinct aggregate, by equals and hashCode, to the first target
                // variable that uses it.
                ObjectIntMap<Aggregate> aOptimizedAggregates = new ObjectIntHashMap<>(aAggregates.size());

                IntIntMap aDupVars = null;
                Map<Expression, Integer> aNewArgs = null;

                Variable aFreshVar = null;
                for (Map.Entry<Integer, Aggregate> aEntry : theNode.getAggregates().entrySet()) {
                    Aggregate aAgg = aEntry.getValue();
                    final int aTargetVar = aEntry.getKey();


                    // A rewritten COUNT is a new object, so the identity check tells whether
                    // optimizeCount changed it.
                    if (aAgg instanceof Count) {
                        aAgg = optimizeCount((Count) aAgg, aArg);
                        if (aAgg != aEntry.getValue()) {
                            mUpdatedVars = true;
                        }
                    }

                    // Any argument that is neither a variable nor * is bound to a fresh variable,
                    // so the group reads only variables.
                    if (!(aAgg.getArg() instanceof Variable) && !Expressions.isWildcard(aAgg.getArg())) {
                        // create bind for argument and possible turn into a var
                        mUpdatedVars = true;
                        if (aNewArgs == null) {
                            aNewArgs = new LinkedHashMap<>(2);
                        }

                        aFreshVar = PlanUtil.generateFreshVariable(theNode, aFreshVar);

                        // this might have to become a generic mechanism if the same arg is used by multiple aggs
                        Integer prevVar = aNewArgs.putIfAbsent(aAgg.getArg(), aFreshVar.getName());
                        // When two aggregates share an expression, it is evaluated once. For
                        // SUM(?a+1) and AVG(?a+1), the binds become ?f1 = ?a+1 and ?f2 = ?f1. Each
                        // later copy is bound from the last variable of the chain, which the
                        // LinkedHashMap keeps earlier in order, so it is bound before it is read.
                        if (prevVar != null) {
                            while (aNewArgs.containsKey(Expressions.variable(prevVar))) {
                                prevVar = aNewArgs.get(Expressions.variable(prevVar));
                            }
                            aNewArgs.put(Expressions.variable(prevVar), aFreshVar.getName());
                        }
                        // replace arg with variable
                        aAgg = aAgg.copy();
                        aAgg.replaceArg(aAgg.getArg(), aFreshVar);
                    }


                    // Example: COUNT(?x) AS ?c1 and COUNT(?x) AS ?c2. The second is equal to the
                    // first, so ?c2 maps to ?c1 and only ?c1 stays in the group.
                    if (aOptimizedAggregates.containsKey(aAgg)) {
                        if (aDupVars == null) {
                            aDupVars = new IntIntScatterMap(2);
                        }

                        aDupVars.put(aTargetVar, aOptimizedAggregates.get(aAgg));
                    } else {
                        aOptimizedAggregates.put(aAgg, aTargetVar);
                    }
                }

                PlanNode aNewArg = aArg;
                // The binds go between the group and its body, so the fresh variables exist before
                // the aggregates read them.
                if (aNewArgs != null) {
                    BindPlanNode.BindPlanNodeBuilder aBindBuilder = PlanNodes.bind().arg(aArg);

                    aNewArgs.forEach((expr, var) -> aBindBuilder.bindTo(var, expr));

                    aNewArg = aBindBuilder.build();
                }
                if (aDupVars != null || mUpdatedVars) {
                    PlanNode aGroup;

                    Map<Integer, Aggregate> aNewAggregates;
                    // Inverts to target variable → aggregate. The target variables come from
                    // distinct map keys and each aggregate appears once, so toMap meets no
                    // duplicate key.
                    aNewAggregates = Streams.stream(aOptimizedAggregates.iterator())
                                            .collect(Collectors.toMap(theEntry -> theEntry.value, theEntry -> theEntry.key));

                    aGroup = theNode.toBuilder().arg(aNewArg).withAggregates(aNewAggregates).build();


                    // Duplicate targets are bound above the group, for example ?c2 = ?c1, because
                    // their values exist only after grouping.
                    if (aDupVars != null) {
                        BindPlanNode.BindPlanNodeBuilder aBuilder = PlanNodes.bind();
                        for (IntIntCursor aCursor : aDupVars) {
                            aBuilder = aBuilder.bindTo(aCursor.key, Expressions.variable(aCursor.value));
                        }
                        return aBuilder.arg(aGroup)
                                       .build();
                    } else {
                        return aGroup;
                    }
                } else {
                    // Nothing changed here, but recursion may have rewritten the body, so the
                    // group is rebuilt only when the body is a different object.
                    return (aNewArg == theNode.getArg())
                            ? theNode
                            : theNode.toBuilder().arg(aNewArg).build();
                }
            }

            @Override
            protected boolean updatedVars() {
                return mUpdatedVars;
            }
        };
    }

    /**
     * Turns a non-DISTINCT COUNT(expr) into COUNT(*) when BindNodeUtils.couldRaiseError finds no
     * error possible for expr over the variables of theArg. Otherwise the same object comes back,
     * which the caller uses to detect no change.
     */
    private Aggregate optimizeCount(Count theCount, PlanNode theArg) {
        if (!theCount.isDistinct() && !BindNodeUtils.couldRaiseError(theCount.getArg(), SimpleVarInfos.fromPlanNode(theArg), Collections.emptyMap())) {
            return Aggregates.count(Expressions.asterisk(), false);
        }

        return theCount;
    }
}
