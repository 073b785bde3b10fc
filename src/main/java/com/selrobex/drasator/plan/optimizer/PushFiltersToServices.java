/*
 * Moves filters into the SPARQL body of service calls below them. The parent visitor's walk is
 * kept, but default and aggressive pushes both go to pushSingleFilter. That method runs a
 * PushSingleFilterToService over the filter's argument and keeps the rewritten tree only when the
 * filter reached a service; otherwise the filter stays where it was. Union nodes are handled
 * branch by branch, and hint nodes can switch pushing off within their subtree.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hints;

@OptionalOptimizer
public class PushFiltersToServices extends PushFilters {

    public PushFiltersToServices() {
        
        // The DEFAULT strategy with this stage means the parent's pre-join-order checks never
        // apply, and without hints each filter reaches pushSingleFilter.
        super(CoreHints.PushFilters.Strategy.DEFAULT, "filters.push.services", PushFilters.Stage.PUSH_TO_SERVICES);
    }

    @Override
    protected PlanNode pushSingleFilter(FilterPlanNode theFilter, OptimizationContext theOptimizationContext) {
        
        final PushSingleFilterToService pushVisitor = new PushSingleFilterToService(theFilter, theOptimizationContext);
      
        // A filter containing EXISTS anywhere is never moved into a service.
        if (Expressions.find(theFilter.getConstraint(), expr -> expr instanceof Exists).isFound()) {
            return theFilter;
        }
        else {
            PlanNode result = TransformingPlanNodeVisitor.transform(theFilter.getArg(), pushVisitor);
            // The visitor's flag, not a change in the tree, decides whether the rewrite is kept.
            return pushVisitor.isPushedToService()
                    ? result
                    : theFilter;
        }
    }
    
    @Override
    protected PlanNode pushFilterAggressively(FilterPlanNode theFilterPlanNode, OptimizationContext theOptimizationContext) {
        // Aggressive pushing takes the same service-only route, so the parent's aggressive helper
        // never runs at this stage.
        return pushSingleFilter(theFilterPlanNode, theOptimizationContext);
    }
    
    @Override
    public boolean needsUpToDateCosts() {
        return false;
    }
    
    private static final class PushSingleFilterToService extends PushSingleFilterAggressively {
	    /**
	     * Set when a service node takes the filter; for a union it is overwritten with whether
	     * every branch took it.
	     */
	    private boolean mPushedToService = false;
	    private final FilterPlanNode            mFilter;
	    /**
	     * Starts at DEFAULT whatever the outer visitor used, and union branch visitors take the
	     * enclosing value, so only hints inside the pushed filter's argument can switch the push off.
	     */
	    private CoreHints.PushFilters.Strategy mCurrentStrategy = CoreHints.PushFilters.Strategy.DEFAULT;
	    private final OptimizationContext       mOptimizationContext;
	    
	
	    PushSingleFilterToService(FilterPlanNode theFilter, OptimizationContext theCxt) {
	        
	        super(theFilter, theCxt);
	     
	        mFilter = theFilter;
	        mOptimizationContext = theCxt;
	    }
	    
	    @Override
	    protected PlanNode transform(HintNode theNode) {
	        
	        CoreHints.PushFilters.Strategy oldStrategy = mCurrentStrategy;
	        
	        mCurrentStrategy = Hints.getHintValue(theNode, CoreHints.PUSH_FILTERS, mCurrentStrategy);
	        
	        try {
	            return super.transform(theNode);
	        }
	        finally {
	            mCurrentStrategy = oldStrategy;
	        }
	    }
	    
	    // Pushes the filter into each branch of the union; the union is only
	    // replaced if every branch took the filter into a service.
	    @Override
	    protected PlanNode transform(UnionPlanNode theNode) {
	        
	        // Each branch gets its own copy of the filter, simplified by ConstantOptimize. A
	        // branch whose result is no longer a filter node is left as is and does not block the
	        // union rewrite.
	        final ConstantOptimize filterOptimizer = new ConstantOptimize();
	        PlanNode[] children = theNode.getChildNodes().stream()
	            .map(node -> filterOptimizer.optimizeNode(mFilter.toBuilder()
	                    .arg(node).build(), mOptimizationContext))
	            .toArray(PlanNode[]::new);
	        
	        boolean pushedToAll = true;
            for (int i = 0; i < children.length; i++) {
                
                if (children[i] instanceof FilterPlanNode) {
                    
                    FilterPlanNode child = (FilterPlanNode) children[i];
                    
                    final PushSingleFilterToService childOptimizer 
                            = new PushSingleFilterToService(child, mOptimizationContext);
                    // The branch visitor inherits the strategy in force here, so an OFF hint above
                    // the union also holds inside its branches.
                    childOptimizer.mCurrentStrategy = mCurrentStrategy;
                    
                    child.getArg().accept(childOptimizer);
                    
                    pushedToAll &= childOptimizer.isPushedToService();
                    children[i] = childOptimizer.getNode();
                }
            }
            
            this.mPushedToService = pushedToAll;
            
            // If any branch kept its filter outside a service, the original union is returned
            // unchanged and the new children are dropped.
            return pushedToAll
                    ? mOptimizationContext.getCosts().costOf(PlanNodes.union(children))
                    : theNode;
	    }
	    
	    @Override
        protected PlanNode transform(ServicePlanNode theNode) {
	        
	        // An OFF hint in scope stops the push even when the service node would accept the
	        // filter.
	        if (mCurrentStrategy == CoreHints.PushFilters.Strategy.OFF) {
	            return theNode;
	        }
	        
	        if (mServiceNodePushCondition.test(theNode)) {
	            mPushedToService = true;
	            return pushFilterIntoServiceQuery(theNode, (PlanNodeBodyServiceQuery) theNode.getQuery());
	        }
	        else {
	            return theNode;
	        }
        }
	    
	    boolean isPushedToService() {
	        return mPushedToService;
	    }
	}
}
