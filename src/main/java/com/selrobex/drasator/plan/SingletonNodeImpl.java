package com.selrobex.drasator.plan;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * <p>A representation of one tuple of empty bindings. Each of the solutions/tuples emitted by this node is essentially
 * an empty BindingSet.</p>
 * 
 * <p>By definition, everything is optional, and we have a cardinality of 1.</p>
 * 
 *
 */
final class SingletonNodeImpl extends AbstractPlanNode implements SingletonNode {
	
	public SingletonNodeImpl() {
		// Zero cost, cardinality 1 and no variables: a single solution that binds nothing.
		super(0d, 1d, ImmutableSet.<Integer>of(), ImmutableSet.<Integer>of(), ImmutableSet.<Integer>of(),  ImmutableSet.<Integer>of(), ImmutableSet.<Integer>of(), ImmutableSet.<Integer>of());
	}
	
	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Singleton;
	}
	
	@Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

    @Override
    public SingletonNode copy() {
        // The node has no state, so a new instance is equal to this one.
        return new SingletonNodeImpl();
    }

	@Override
	public PlanNodeBuilder<SingletonNode> toBuilder() {
		return new SingletonNodeBuilder();
	}
	
	@Override
	protected boolean canEquals(Object theObj) {
		return theObj instanceof SingletonNodeImpl;
	}
	
	private static final class SingletonNodeBuilder extends AbstractPlanNodeBuilder<SingletonNode> {
		@Override
		protected SingletonNode createNode() {
			// Any cost or cardinality given to the builder is ignored; the fixed values are always
			// used.
			return new SingletonNodeImpl();
		}
	}

}
