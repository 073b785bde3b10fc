/*
 * Implements the filter plan node and its builder. A node keeps its argument's subject, predicate,
 * object and context variable sets and, by default, its assured variables; its set of all
 * variables is computed from the argument's variables together with the condition. Nodes are
 * created by the builder, which checks that a condition is present and then picks a constructor
 * depending on whether assured variables were supplied. Copies and builders made from an existing
 * node get their own copy of the condition, so changing it later does not affect the source node.
 * Equality and hash codes extend the base node's with the condition.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;

import java.util.Collections;
import java.util.Set;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * <p>A {@link FilterPlanNode} that filters out bindings from its argument</p>
 *
 */
final class FilterPlanNodeImpl extends AbstractUnaryPlanNode implements FilterPlanNode {
	
	/**
	 * The condition used to filter
	 */
	private final Expression mCondition;

    /**
     * With no explicit assured variables, the filter reports exactly those its argument
     * guarantees.
     */
    FilterPlanNodeImpl(PlanNode theArg, Expression theCondition, double theCost, Cardinality theCardinality) {
    	this(theArg, theCondition, theCost, theCardinality, theArg.getAssuredVars());
    }
    
	public FilterPlanNodeImpl(PlanNode theArg, Expression theCondition,
			double theCost, Cardinality theCardinality,
			ImmutableSet<Integer> theAssuredVars) {
		// The position variable sets pass through unchanged because filtering removes rows but
		// never rebinds variables; the all-variables set is computed from the argument's variables
		// and the condition's.
		super(theArg, theCost, theCardinality,
			  theArg.getSubjectVars(), 
			  theArg.getPredicateVars(),
			  theArg.getObjectVars(),
			  theArg.getContextVars(),
			  theAssuredVars,
			  PlanUtil.getAllVariables(theArg.getAllVars(), theCondition));      
		mCost = theCost;
		mCardinality = theCardinality;
		mCondition = theCondition;
	}

    FilterPlanNodeImpl(FilterPlanNodeImpl theNode) {
    	super(theNode);
		// Deep-copies the condition so the copy does not share it with the source; a null
		// condition stays null.
		mCondition = theNode.mCondition == null ? null : theNode.mCondition.copy();
    }

	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Filter;
	}

	@Override
	public FilterPlanNodeBuilder toBuilder() {
		// The builder receives a copy of the constraint but no assured variables, so a node
		// rebuilt from it takes its assured variables from the argument again.
		return new FilterNodeBuilderImpl().arg(getArg()).constraint(getConstraint().copy())
				                          .cost(getCost()).cardinality(getCardinality());
	}

	@Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}
	
	/*
	 * The bindings are emitted in the same order as their parent so the sort type
	 * is the same regardless of what the filter is
	 */
	@Override
	public SortType getSortType(){
		// A node with no argument reports UNSORTED.
		return getArg()!=null?getArg().getSortType():SortType.UNSORTED;
	}

	@Override
	public String toString() {
		return "Filter (" + (mCondition != null ? mCondition : "") + " card=" + getCardinality() + " cost=" + getCost() + ")";
	}

	@Override
	public FilterPlanNode copy() {
		return new FilterPlanNodeImpl(this);
	}

	@Override
	public Expression getConstraint() {
		return mCondition;
	}

	@Override
	public Set<Integer> vars() {
		final Expression aFilter = getConstraint();
		if (aFilter == null) {
			// With no constraint, an empty set is returned instead of traversing anything.
			return Collections.emptySet();
		}
		return CollectVariables.vars(aFilter);
	}

	@Override
	protected boolean canEquals(Object theObj) {
		return theObj instanceof FilterPlanNodeImpl;
	}
	
	@Override
	public int hashCode() {
		return super.hashCode() + (mCondition == null ? 0 : mCondition.hashCode());
	}

	@Override
	public boolean equals(Object theObj) {
		// The cast only runs after super.equals has returned true, because of the short-circuit
		// and.
		return super.equals(theObj) && Objects.equal(mCondition, ((FilterPlanNodeImpl) theObj).mCondition);
	}

	/**
	 * <p>A builder for {@link FilterPlanNodeImpl}s</p>
	 *
	 */
	public static final class FilterNodeBuilderImpl extends AbstractUnaryPlanNodeBuilder<FilterPlanNode> implements FilterPlanNodeBuilder {
		
		private Expression mCondition;
		private ImmutableSet<Integer> mAssuredVars;

        @Override
        public FilterPlanNodeBuilder cardinality(Cardinality theCardinality) {
            return (FilterPlanNodeBuilder) super.cardinality(theCardinality);
        }

        @Override
        public FilterPlanNodeBuilder cost(double theCost) {
            return (FilterPlanNodeBuilder) super.cost(theCost);
        }
        
        @Override
        public FilterPlanNodeBuilder assuredVars(ImmutableSet<Integer> theAssuredVars) {
        	mAssuredVars = theAssuredVars;
        	return this;
        }
				
		@Override
		public FilterPlanNodeBuilder constraint(Expression theCondition) {
			mCondition = theCondition;
			return this;
		}

		@Override
		public Expression getConstraint() {
			return mCondition;
		}

        @Override
        public FilterPlanNodeBuilder arg(PlanNode theNode) {
            super.arg(theNode);

            return this;
        }

        @Override
        protected void validate() {
            super.validate();

	        // Building without a condition fails here with an IllegalStateException, before
	        // createNode runs.
	        Preconditions.checkState(mCondition != null, "Filter nodes must have a condition");
        }

        @Override
        protected FilterPlanNode createNode() {
        	// A null mAssuredVars means assuredVars was never called, so the constructor that
        	// takes the argument's assured variables is used.
        	return mAssuredVars == null ?
                new FilterPlanNodeImpl(mArg, mCondition, mCost, mCardinality) :
                new FilterPlanNodeImpl(mArg, mCondition, mCost, mCardinality, mAssuredVars);
        }
	}
}
