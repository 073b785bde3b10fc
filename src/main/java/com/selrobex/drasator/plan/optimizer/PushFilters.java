/*
 * Moves filter nodes down a query plan toward the operators that bind their variables, at the
 * stage chosen by the factory methods. The inner PushingVisitor walks the tree. On each chain of
 * stacked filters it sorts the conditions, rebuilds the chain with estimated cardinalities and
 * recursively processes the chain's argument. It then hands the top filter to a push routine
 * chosen by the current strategy and stage. Hint nodes change that strategy for their subtree
 * only, and the static predicates at the end decide whether a filter may pass a unary node, a join
 * side or a service node.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.BindingPlanNode;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.FilterSelectivityEstimator;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.Expressions;
import com.selrobex.drasator.plan.filter.expr.Exists;
import com.selrobex.drasator.plan.util.SPARQLRenderer;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hints;
import com.selrobex.drasator.query.hints.Toggle;

import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.primitives.Doubles;

@OptionalOptimizer
public class PushFilters extends VisitingPlanNodeOptimizer {

    /**
     * Stages at which the filters can be pushed.
     */
    public enum Stage { 
       
        /**
         * The transformation happens before the join order optimization.
         */
        PRE_JOIN_ORDER, 
        
        /**
         * The transformation happens after the join order optimization.
         */
        POST_JOIN_ORDER, 
        
        /**
         * The transformation pushes filters into service queries.
         */
        PUSH_TO_SERVICES }
	
	/**
	 * Decides which push helper pushSingleFilter uses, whether filters are skipped before join
	 * ordering, and how updateCosts recomputes costs.
	 */
	private final Stage mStage;

	/**
	 * Strategy the visitor starts with until a hint overrides it: postJoinOrder uses POST and
	 * preJoinOrder uses DEFAULT.
	 */
	private final CoreHints.PushFilters.Strategy mStrategy;

	private final String mName;
	
	/**
	 * If true, filters that don't need dictionary access are pushed aggressively.
	 */
	private final boolean POST_PUSH_NON_DICT_FILTERS = true;

	public static PushFilters postJoinOrder() {
        return new PushFilters(CoreHints.PushFilters.Strategy.POST, "filters.push.post", Stage.POST_JOIN_ORDER);
    }
	
	public static PushFilters preJoinOrder() {
        return new PushFilters(CoreHints.PushFilters.Strategy.DEFAULT, "filters.push.pre", Stage.PRE_JOIN_ORDER);
	}

	protected PushFilters(CoreHints.PushFilters.Strategy theStrategy, String theName, Stage theStage) {
		mStrategy = theStrategy;
		mName = theName;
		mStage = theStage;
	}

	@Override
	public String name() {
	    return mName;
	}

	@Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new PushingVisitor(theContext, mStrategy);
    }

    public class PushingVisitor extends OptimizingVisitor {
        
        private final OptimizationContext mOptimizationContext;
        protected CoreHints.PushFilters.Strategy mCurrentStrategy;
        /**
         * Starts ON. When a hint turns it OFF, the pre-join-order stage leaves filters untouched
         * and the POST strategy falls back to pushSingleFilter.
         */
        private Toggle mFilterAwareJoinOrder = Toggle.ON;
        /**
         * Caches, by object identity, the hash of each expression's SPARQL text, so the sort
         * tiebreak renders each condition at most once per visitor.
         */
        private final Map<Expression, Integer> mExpressionHashCodes = new IdentityHashMap<>();
        
        public PushingVisitor(OptimizationContext theContext, CoreHints.PushFilters.Strategy theStrategy) {
            mOptimizationContext = theContext;
            mCurrentStrategy = theStrategy;
        }
        
        @Override
        protected PlanNode transform(HintNode theNode) {
            
            // Both values are saved and restored in the finally block, so a hint affects only the
            // nodes beneath it, even if the transform throws.
            CoreHints.PushFilters.Strategy oldStrategy = mCurrentStrategy;
            Toggle oldFilterAwareJoinOrder = mFilterAwareJoinOrder;
            
            mCurrentStrategy = Hints.getHintValue(theNode, CoreHints.PUSH_FILTERS, mCurrentStrategy);
            mFilterAwareJoinOrder = Hints.getHintValue(theNode, CoreHints.JOIN_ORDER_FILTER_AWARE_HINT, mFilterAwareJoinOrder);
            
            try {
                return super.transform(theNode);
            }
            finally {
                mCurrentStrategy = oldStrategy;
                mFilterAwareJoinOrder = oldFilterAwareJoinOrder;
            }
        }
        
        @Override
        protected PlanNode transform(FilterPlanNode theFilter) {
            
            if (mFilterAwareJoinOrder == Toggle.OFF && mStage == Stage.PRE_JOIN_ORDER) {
                //we should not even try to optimize if pre join plan
                return theFilter;
            }
            
            // With PUSH_EXISTS_ONLY set, filters without EXISTS are left here for the
            // post-join-order run.
            if (!shouldPushBeforeJoinOptimization.test(mOptimizationContext, theFilter) && 
                    mStage == Stage.PRE_JOIN_ORDER) {
                //push only exists and stage prior to join order optimization
                return theFilter;
            }
            
            // Reordering first collapses the whole filter chain, so the argument transformed below
            // is the first non-filter node rather than another filter.
            FilterPlanNode reordered = reorderFilters(theFilter);
            
            // The argument is processed with this same visitor, so deeper filters are pushed
            // first; cardinality is reset to UNKNOWN so costOf estimates it afresh over the
            // rewritten argument.
            reordered = mOptimizationContext.getCosts().costOf(reordered.toBuilder()
                .arg(TransformingPlanNodeVisitor.transform(reordered.getArg(), this))
                .cardinality(Cardinality.UNKNOWN)
                .build());
            
            switch (mCurrentStrategy) {
                case AGGRESSIVE:
                    return pushFilterAggressively(reordered, mOptimizationContext);
                case DEFAULT:
                   return pushSingleFilter(reordered, mOptimizationContext);
                // POST pushes only filters that need no dictionary access when filter-aware
                // ordering is on and the filter is eligible before join ordering; otherwise it
                // falls back to the single-filter push.
                case POST:
                    return mFilterAwareJoinOrder != Toggle.OFF && 
                        shouldPushBeforeJoinOptimization.test(mOptimizationContext, theFilter)
                        ? postPushSingleFilter(reordered, mOptimizationContext)
                        : pushSingleFilter(reordered, mOptimizationContext);
                // Any other strategy, such as OFF, keeps the reordered chain where it is.
                default:
                    return reordered;
            }
        }
        
        /**
         * Collects every condition of a chain of directly nested filters, sorts them and rebuilds
         * the chain over the first non-filter argument; the returned node is the new outermost
         * filter.
         */
        private FilterPlanNode reorderFilters(FilterPlanNode node) {
            final class FilterCxt {
                
                final Expression condition;
                final boolean isExists;
                final double selectivity;
                
                FilterCxt(Expression expr) {
                    condition = expr;
                    
                    // A condition counts as EXISTS if an Exists occurs anywhere inside it, not
                    // only at its top.
                    isExists = Expressions.find(expr, e -> e instanceof Exists)
                        .isFound();
                        
                    selectivity = FilterSelectivityEstimator
                        .estimateSelectivity(mOptimizationContext.getReader(), 
                                             mOptimizationContext.getPlanVarInfo(), 
                                             expr, 
                                             mOptimizationContext.getExecutionContext().getMonitor());
                }
            }
            
            final LinkedList<FilterCxt> conditions = Lists.newLinkedList();
            
            FilterPlanNode next = node;
            while (true) {
                
                // addFirst builds the list innermost-first, though the sort below sets the final
                // order regardless.
                conditions.addFirst(new FilterCxt(next.getConstraint()));
                
                if (next.getArg() instanceof FilterPlanNode) {
                    next = (FilterPlanNode) next.getArg();
                }
                else {
                    break;
                }
            }
            
            PlanNode arg = next.getArg();
            // Non-EXISTS conditions sort before EXISTS ones, then by ascending selectivity; ties
            // fall back to a hash of the SPARQL text, so the result does not depend on how the
            // chain was originally nested.
            conditions.sort((FilterCxt c1, FilterCxt c2) -> {
                if (c1.isExists && !c2.isExists) {
                    return 1;
                }
                else if (!c1.isExists && c2.isExists) {
                    return -1;
                }
                else {
                    // compare selectivity if both are EXISTS or both not EXISTS
                    int cmp = Doubles.compare(c1.selectivity, c2.selectivity);
                    // if same, fallback to comparing the sparql expressions
                    if (cmp == 0) {
                    	int hashC1 = mExpressionHashCodes.computeIfAbsent(c1.condition, c -> SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(mOptimizationContext.getPlanVarInfo(), c1.condition).hashCode());
                    	int hashC2 = mExpressionHashCodes.computeIfAbsent(c2.condition, c -> SPARQLRenderer.SPARQLExpressionRenderer.toSPARQLString(mOptimizationContext.getPlanVarInfo(), c2.condition).hashCode());
                    	
                        return Doubles.compare(hashC1, hashC2);
                    }
                    
                    return cmp;
                }
            });
            
            // The first sorted condition wraps the bare argument, so the most selective non-EXISTS
            // filter runs first and EXISTS filters sit outermost. Each filter's cardinality is its
            // input's times its selectivity: an input of 1000 with selectivities 0.1 then 0.5
            // gives 100 and then 50.
            for (FilterCxt cxt : conditions) {
                arg = PlanNodes.filter(cxt.condition, arg)
                    .setCardinality(Cardinality.of(arg.getCardinality().value() * cxt.selectivity, Accuracy.POSSIBLY_OFF));
            }
            
            // The cast holds because the chain always contains the starting filter, so the loop
            // wraps at least once.
            return (FilterPlanNode) arg;
        }
        
        /**
         * A scope is recosted in full only when something inside it changed; an unchanged scope is
         * returned as the same object.
         */
        @Override
        protected PlanNode transform(ScopeNode theNode) {
            PlanNode transformed = super.transform(theNode);
            if (!transformed.equals(theNode)) {
                return mOptimizationContext.getCosts().costOfAll(transformed);
            }
            else {
                return theNode;
            }
        } 
    }


    /**
     * Before join ordering, PushSingleFilterPre does the push. Afterwards, a filter whose
     * constraint needs no dictionary access is pushed aggressively and any other goes through
     * PushSingleFilter; both routes use overridable methods, so subclasses can redirect them.
     */
    protected PlanNode pushSingleFilter(FilterPlanNode theFilter, OptimizationContext theOptimizationContext) {
	    
	    
	    return mStage == Stage.PRE_JOIN_ORDER
	            ? PushSingleFilterPre.push(theFilter, theOptimizationContext)
	            :
	            (!PlanUtil.requiresDictionaryAccess(theFilter.getConstraint(), theOptimizationContext.getPlanVarInfo()) && POST_PUSH_NON_DICT_FILTERS
	                    ? PushFilters.this.pushFilterAggressively(theFilter, theOptimizationContext)
	                    : PushSingleFilter.push(theFilter, theOptimizationContext));
	}

	/**
	 * Used by the POST strategy: only filters that need no dictionary access are moved, and the
	 * rest stay in place.
	 */
	protected PlanNode postPushSingleFilter(FilterPlanNode theFilter, OptimizationContext theOptimizationContext) {
	    
	    return 
	            !PlanUtil.requiresDictionaryAccess(theFilter.getConstraint(), theOptimizationContext.getPlanVarInfo()) && POST_PUSH_NON_DICT_FILTERS
                    ? PushFilters.this.pushFilterAggressively(theFilter, theOptimizationContext)
                    : theFilter;
	    
        }

	protected PlanNode pushFilterAggressively(FilterPlanNode theFilterPlanNode, OptimizationContext theOptimizationContext) {
	    return PushSingleFilterAggressively.push(theFilterPlanNode, theOptimizationContext);
    }
	
	@Override
	public boolean needsUpToDateCosts() {
	    
	    return true;
	}
	
	@Override
	public PlanNode updateCosts(OptimizationContext theContext, PlanNode theNode) {
	    // After join ordering the inherited cost update is used; the other stages rebuild costs
	    // with scope estimation over the whole tree.
	    return mStage == Stage.POST_JOIN_ORDER
	            ? super.updateCosts(theContext, theNode)
	            : Costs.newCosts(theContext.getExecutionContext()).estimateScopes().build().costOfAll(theNode);
	}
	
	/**
	 * Returns true if a filter should be eligible for optimization before join order optimization:
	 * always when only EXISTS filters are not to be pushed, otherwise only if the filter contains EXISTS.
	 */
	public static final BiPredicate<OptimizationContext, FilterPlanNode> shouldPushBeforeJoinOptimization  
	        = (context, filter) -> 
	                context.getExecutionContext().get(ExecutionContext.PUSH_EXISTS_ONLY) && Expressions.containsExists(filter.getConstraint())
	                || !context.getExecutionContext().get(ExecutionContext.PUSH_EXISTS_ONLY);
	   
	/**
	 * The filter may pass below parent into child when each filter variable is either assured by
	 * the child or neither assured nor bound by the parent. For filter variables {x} and a parent
	 * that binds x, the push is allowed only if the child already assures x.
	 */
	static BiPredicate<UnaryPlanNode, PlanNode> getUnaryPushCondition(FilterPlanNode filter) {

	    Set<Integer> filterVars = filter.vars();
	    return (parent, child) -> filterVars.stream()
	            .allMatch(v -> child.getAssuredVars().contains(v) 
	                    || (!parent.getAssuredVars().contains(v) 
	                            && !bindsVar(parent, v)));
	}
	
	private static boolean bindsVar(PlanNode node, int variable) {
	    return node instanceof BindingPlanNode
	            && ((BindingPlanNode) node).getBoundVars().contains(variable);
	}

	/**
	 * Requires the target node to assure every variable of the filter.
	 */
	static Predicate<PlanNode> getStrictPushCondition(FilterPlanNode filter) {
	    return arg -> arg.getAssuredVars().containsAll(filter.vars());
	}
	
	/**
	 * Only service nodes whose query is a SPARQL body backed by a plan node qualify, and then that
	 * body must assure every filter variable.
	 */
	static Predicate<ServicePlanNode> getServiceNodePushCondition(FilterPlanNode filter) {
	    return arg -> {
	        
	        if (arg.getQuery().isBodySparqlQuery() 
	                && arg.getQuery() instanceof PlanNodeBodyServiceQuery) {
	         
	            PlanNodeBodyServiceQuery bodyServiceQuery = (PlanNodeBodyServiceQuery) arg.getQuery();
	            return getStrictPushCondition(filter).test(bodyServiceQuery.body());
	        }
	        else {
	            return false;
	        }
	    };
	}
	
	/**
	 * Condition to perform a push to the left argument of a join
	 */
	static Predicate<JoinPlanNode> getJoinLeftPushCondition(FilterPlanNode filter) {
	   
	    Set<Integer> filterVars = filter.vars();
	    return join -> canPushToInnerJoinArg(filterVars, join.getLeft().getAssuredVars(), join.getRight().getAllVars());
	}
	
	static Predicate<JoinPlanNode> getJoinRightPushCondition(FilterPlanNode filter) {
	    
	    Set<Integer> filterVars = filter.vars();
        // An outer join never accepts a push into its right side.
        return join -> !join.isOuter() && 
                canPushToInnerJoinArg(filterVars, join.getRight().getAssuredVars(), join.getLeft().getAllVars());
	}
	
	/**
	 * A filter variable passes if the target side assures it or it does not occur at all on the
	 * other side; the right-side predicate passes the sides swapped. For filter variables {x, y},
	 * a target assuring {x} and another side with {z}, y passes because the other side lacks it.
	 */
	static boolean canPushToInnerJoinArg(Set<Integer> filterVars, Set<Integer> leftAssuredVars,
            Set<Integer> rightUnassuredVars) {
        return filterVars.stream().allMatch(v -> leftAssuredVars.contains(v) || !rightUnassuredVars.contains(v));
    }
}
