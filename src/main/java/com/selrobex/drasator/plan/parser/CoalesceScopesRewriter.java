/*
 * Rewrites a plan bottom-up so that any scope with two or more nested scopes among its children is
 * regrouped by context. The children of those nested scopes are lifted out and merged with
 * siblings that share the same context, and each group becomes one context-preserving scope. Inner
 * scopes are rewritten before the scope that holds them. The plan is then rebuilt around the new
 * root with the original query dataset and variable info.
 */
package com.selrobex.drasator.plan.parser;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.filter.Expressions;
import com.drasator.stark.Values;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.base.MoreObjects;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * A plan rewriter which flattens and coalesces any nested scopes in the plan.
 */
public class CoalesceScopesRewriter implements PrePlanningQueryRewriter {

    /**
     * Sentinel map key for nodes with no named context. It is compared by identity when the scopes
     * are rebuilt, so it turns back into the enclosing scope's context and never appears as a real context.
     */
    private static final QueryTerm NONE = Expressions.constant(Values.literal(0));

    @Override
    public Plan rewrite(final Plan theQueryPlan, final Options connectionOptions) {

        return Plan.create(TransformingPlanNodeVisitor.transform(theQueryPlan.getNode(), new TransformingPlanNodeVisitor() {
            @Override
            protected PlanNode transform(final ScopeNode theNode) {

                // Collects the transformed children under this scope's own context; this builder
                // is returned as is when fewer than two children turn out to be scopes.
                ScopeNode.ScopeNodeBuilder aCoalesceBuilder = PlanNodes.scope().context(theNode.getContext());

                int aNestedScopes = 0;

                for(PlanNode aNode : theNode.getAllNodes()) {
                    // Recursing through the same visitor rewrites inner scopes first, so the count
                    // below is taken over already-rewritten children.
                    PlanNode aNext = TransformingPlanNodeVisitor.transform(aNode, this);
                    if (aNext instanceof ScopeNode) {
                        aNestedScopes++;
                    }

                    aCoalesceBuilder.join(aNext);
                }

                // With zero or one nested scope nothing is merged; for example, a scope holding
                // one scope and two scans is only rebuilt with its transformed children.
                if (aNestedScopes < 2) {
                    return aCoalesceBuilder.build();
                }
                else {
                    // group the nodes by the context of their scope, nodes outside any named context go under NONE
                    Map<QueryTerm, List<PlanNode>> aContextsToNodes = aCoalesceBuilder.getAllNodes()
                                                                                      .stream()
                                                                                      .collect(Collectors.toMap(this::contextOf,
                                                                                                                this::listOf,
                                                                                                                (l1, l2) -> {l1.addAll(l2); return l1;},
                                                                                                                Maps::newHashMap
                                                                                                               ));

                    // Each group becomes a scope that preserves its context, with the NONE group
                    // taking the enclosing scope's context, and the groups are folded pairwise
                    // with scopeOf. For example, children scope(g1){a}, scope(g1){b} and scan c
                    // give g1 -> [a, b] and NONE -> [c], which become scope(g1){a, b} and
                    // scope(outer){c}. Groups come out in HashMap iteration order, and an empty
                    // scope is used only when there are no groups.
                    return aContextsToNodes.entrySet()
                                           .stream()
                                           .map((e) -> PlanNodes.scope().preserveContext(true)
                                                                          .context(e.getKey() == NONE ? theNode.getContext() : e.getKey())
                                                                          .join(e.getValue())
                                                                          .build())
                                           .reduce((l, r) -> PlanNodes.scopeOf(l, r))
                                           .orElse(PlanNodes.scope().build());
                }
            }

            // Plain nodes and scopes whose context is null both map to NONE, so no map key is ever
            // null.
            private QueryTerm contextOf(PlanNode thePlanNode) {
                return thePlanNode instanceof ScopeNode ? MoreObjects.firstNonNull(((ScopeNode)thePlanNode).getContext(), NONE) : NONE;
            }

            // A new mutable list is built for every node because the collector's merge function
            // appends into the first list in place. A scope contributes its own children,
            // flattening one level, and any other node becomes a one-element list.
            private List<PlanNode> listOf(PlanNode thePlanNode) {
                return thePlanNode instanceof ScopeNode ? Lists.newArrayList(((ScopeNode)thePlanNode).getAllNodes()) : Lists.newArrayList(thePlanNode);
            }
        }), theQueryPlan.getQueryDataset(), theQueryPlan.getVarInfo());
    }
}
