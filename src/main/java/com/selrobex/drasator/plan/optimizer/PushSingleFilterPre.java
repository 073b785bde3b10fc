/*
 * Cost-guided variant of the single-filter push. Each push() call builds a new instance whose cost
 * model estimates scopes, and getCosts hands that model to the inherited code. For a scope, each
 * push into a non-scan child is kept only if the rebuilt scope costs no more than the best plan
 * found so far. UNION branches each get a copy of the constraint and are pushed again through
 * push(). An IllegalStateException raised while pushing is logged, and the original filter is
 * returned so the plan is left as it was.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.UnionPlanNode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aggressively push a single filter down given access to PlanNode costs
 */
public class PushSingleFilterPre extends PushSingleFilter {
    private static final Logger LOGGER = LoggerFactory.getLogger(PushSingleFilterPre.class);

    private final Costs mCosts;

    protected PushSingleFilterPre(FilterPlanNode theFilter, OptimizationContext theCxt) {
        super(theFilter, theCxt);
        // A new cost model is built for every push() call from the context's execution context,
        // with scope estimation switched on.
        mCosts = Costs.newCosts(theCxt.getExecutionContext()).estimateScopes().build();
    }

    /**
     * Push the filter down into all of its branches
     */
    static PlanNode push(FilterPlanNode theFilter, OptimizationContext theCxt) {
        try {
            PlanNode result = transform(theFilter.getArg(), new PushSingleFilterPre(theFilter, theCxt));

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("After pushing filter:\n{}", PlanUtil.toString(result));
            }

            return result;
        }
        catch (IllegalStateException e) {
            LOGGER.warn("Error during filter push optimization", e);
            // Returning the untouched filter drops any partial rewrite, so a failed push leaves
            // the plan exactly as it came in.
            return theFilter;
        }
    }

    @Override
    protected Costs getCosts() {
        return mCosts;
    }

    @Override
    public PlanNode transform(ScopeNode theNode) {
        // The baseline is defaultTransform applied to the whole scope, and its cost is the bar
        // every child push must meet.
        PlanNode cheapest = defaultTransform(theNode);
        double lowest = cheapest.getCost();
        // Each push into a child is kept only if it does not raise the cost

        // We copy this or else we end up with side effect errors
        PlanNode[] children = theNode.getChildNodes().toArray(new PlanNode[0]);
        // Greedy search: children are tried one at a time, and accepted pushes stay in the array,
        // so later candidates are costed on top of them. For example, with a baseline of 100, if
        // pushing child 1 gives 90 it is kept; if pushing child 2 then gives 95, child 2 is
        // restored and the best plan stays at 90.
        for (int i = 0; i < children.length; i++) {
            PlanNode child = children[i];
            if (child instanceof ScanNode) continue;

            if (mPushCondition.test(child)) {
                PlanNode newChild = transform(child, this);
                children[i] = newChild;
                // Update cardinality to reflect the new children
                ScopeNode pushed = costOf(theNode.toBuilder().children(children).cardinality(accountForFilter(theNode)).build());
                // The comparison uses <=, so a push that leaves the cost unchanged is accepted.
                if (pushed.getCost() <= lowest) {
                    cheapest = pushed;
                    lowest = pushed.getCost();
                }
                else {
                    // Restoring the original child keeps a rejected push out of every later
                    // candidate built from the array.
                    children[i] = child;
                }
            }
        }

        return cheapest;
    }

    @Override
    public PlanNode transform(UnionPlanNode node) {
        final ConstantOptimize filterOptimizer = new ConstantOptimize();
        // Each branch receives a filter built from a copy of the constraint and is
        // constant-optimized before any push.
        final PlanNode[] children = node.getChildNodes()
                                        .stream()
                                        .map(n -> filterOptimizer.optimizeNode(PlanNodes.filter(mFilter.getConstraint().copy(), n), mOptimizationContext))
                                        .toArray(PlanNode[]::new);

        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof FilterPlanNode) {
                getCosts().costOf(children[i]);
                // This calls this class's static push(), so each branch's push is cost-guided as
                // well, with a cost model of its own.
                children[i] = push((FilterPlanNode) children[i], mOptimizationContext);
            }
        }

        // The union is rebuilt and costed with this instance's cost model whether or not any
        // branch changed.
        return getCosts().costOf(PlanNodes.union(children));
    }
}
