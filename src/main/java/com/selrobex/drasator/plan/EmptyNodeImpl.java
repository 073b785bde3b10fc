/*
 * Represents a plan node that returns zero results. It hands zeros and empty sets to its base
 * class, sends visitors to their EmptyNode overload, and copies or builds itself as a new
 * instance, since it holds no state of its own.
 */
package com.selrobex.drasator.plan;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * <p>Returns zero results.</p>
 *
 */
class EmptyNodeImpl extends AbstractPlanNode implements EmptyNode {

    public EmptyNodeImpl() {
        // Every argument here is a constant, so all instances are built alike, which lets copy and
        // the builder just construct another one.
        super(0.0, 0.0, ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of(), ImmutableSet.of());
    }

    @Override
    public PlanNodeType getType() {
        return PlanNodeType.Empty;
    }

    @Override
    public EmptyNode copy() {
        return new EmptyNodeImpl();
    }

    @Override
    public void accept(PlanNodeVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    protected boolean canEquals(Object theObj) {
        // Only other EmptyNodeImpl instances qualify for equality.
        return theObj instanceof EmptyNodeImpl;
    }

    @Override
    public PlanNodeBuilder<EmptyNode> toBuilder() {
        return new EmptyNodeBuilder();
    }

    private static final class EmptyNodeBuilder extends AbstractPlanNodeBuilder<EmptyNode> {
        @Override
        protected EmptyNode createNode() {
            return new EmptyNodeImpl();
        }
    }
}
