/*
 * Collapses each chain of nested bind nodes into one bind node carrying all their bindings. The
 * visitor walks down from a bind through direct bind children, and through scopes holding exactly
 * one bind. It then optimizes the first non-bind node below the chain and places a single merged
 * bind over it. For example, Bind(x=a) over Scope[Bind(y=b) over Scan] becomes Bind(y=b, x=a) over
 * the optimized Scan.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.util.ExplainRenderer;

import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.Stack;

import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Maps;

@OptionalOptimizer
public class BindFlattenOptimizer extends VisitingPlanNodeOptimizer {

    @Override
    public String name() {
        return "binds.flatten";
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        return new Visitor(theContext);
    }

    private class Visitor extends OptimizingVisitor {

        private final OptimizationContext mContext;

        public Visitor(final OptimizationContext theContext) {
            super(EnumSet.of(Flag.OPTIMIZE_SERVICE_BODY));
            mContext = theContext;
        }

        @Override
        protected PlanNode transform(final BindPlanNode theNode) {
            // Binds are pushed outermost first, so popping later merges them innermost first, and
            // the linked map keeps that order in the rebuilt bind.
            Stack<BindPlanNode> aNodes = new Stack<>();
            aNodes.push(theNode);
            PlanNode aArg = theNode.getArg();
            BindPlanNode bindNode;
            while ((bindNode = getBindChild(aArg)) != null) {
                aNodes.push(bindNode);
                aArg = bindNode.getArg();
            }
            // Only the node below the whole chain is optimized here; the collected binds are
            // rebuilt rather than visited.
            aArg = BindFlattenOptimizer.this.optimizeNode(aArg, mContext);
            Map<Integer, Expression> aMappings = Maps.newLinkedHashMap();
            while (!aNodes.empty()) {
                // A variable already mapped to a different expression cannot be merged, so the
                // original, unflattened node is returned instead; binding the same variable again
                // to an equal expression passes.
                if (aNodes.peek()
                          .getBindings().entrySet().stream()
                          .anyMatch(entry -> Optional.ofNullable(aMappings.get(entry.getKey()))
                                                  .map(value -> !value.equals(entry.getValue()))
                                                  .orElse(false))) {
                    assert false : "same variable bound to multiple different expressions\n" + new ExplainRenderer().renderNode(theNode, mContext.getPlanVarInfo());
                    return theNode;
                }

                aMappings.putAll(aNodes.pop().getBindings());
            }

            return PlanNodes.bind().bindAll(aMappings).arg(aArg).build();
        }

        // returns the bind directly below, also looking through a scope holding a single bind
        private BindPlanNode getBindChild(PlanNode node) {
            // A scope is looked through only when it holds exactly one node and that node is a
            // bind; the scope itself does not appear in the flattened result.
            if (node.getType() == PlanNodeType.Scope && ((ScopeNode) node).getSize() == 1) {
                PlanNode child = Iterables.get(((ScopeNode) node).getJoined(), 0, null);
                if (child != null && child.getType() == PlanNodeType.Bind) {
                    return (BindPlanNode) child;
                }
            }
            else if (node.getType() == PlanNodeType.Bind) {
                return (BindPlanNode) node;
            }

            return null;
        }

        @Override
        protected boolean updatedVars() {
            return false;
        }
    }


}
