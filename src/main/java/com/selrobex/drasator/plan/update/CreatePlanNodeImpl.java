/*
 * Plan node for a Create update on one graph, built like Clear. It uses the three-argument base
 * constructor, so each node gets fresh Options. Its builder needs a source and rejects any
 * destination. toBuilder seeds the builder straight from this node's fields, and copy shares all
 * fields with this node.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.drasator.stark.Resource;

import shadow.com.google.common.google.common.base.Preconditions;

final class CreatePlanNodeImpl extends AbstractGraphUpdatePlanNode implements CreatePlanNode {

	CreatePlanNodeImpl(final boolean theSilent, final Resource theSource, final Resource theDestination) {
		super(theSilent, theSource, theDestination);
	}

	CreatePlanNodeImpl(final CreatePlanNodeImpl theMovePlanNode) {
		super(theMovePlanNode);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean canEquals(final Object theObj) {
		// Limits equality to other CreatePlanNodeImpl instances, so a Create never equals a Clear
		// on the same graph.
		return theObj instanceof CreatePlanNodeImpl;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Create;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public CreatePlanNodeBuilder toBuilder() {
		// Seeds the builder from this node's fields without calling the setters.
		return new CreatePlanNodeBuilderImpl(this);
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public PlanNode copy() {
		// The copy shares source, destination and options with this node.
		return new CreatePlanNodeImpl(this);
	}

    /**
     * Default {@link CreatePlanNode.CreatePlanNodeBuilder} impl
     *
     */
	static class CreatePlanNodeBuilderImpl extends AbstractGraphUpdatePlanNodeBuilder<CreatePlanNode> implements CreatePlanNodeBuilder {

		CreatePlanNodeBuilderImpl() {
		}

		CreatePlanNodeBuilderImpl(final GraphUpdatePlanNode theNode) {
			super(theNode);
		}

        /**
         * {@inheritDoc}
         */
		@Override
		public CreatePlanNodeBuilder destination(final Resource theResource) {
			// The base setter returns this, so the cast always succeeds.
			return (CreatePlanNodeBuilder) super.destination(theResource);
		}

        /**
         * {@inheritDoc}
         */
		@Override
		public CreatePlanNodeBuilder silent(final boolean theIsSilent) {
			return (CreatePlanNodeBuilder) super.silent(theIsSilent);
		}

        /**
         * {@inheritDoc}
         */
		@Override
		public CreatePlanNodeBuilder source(final Resource theResource) {
			return (CreatePlanNodeBuilder) super.source(theResource);
		}

        /**
         * {@inheritDoc}
         */
		@Override
		protected void validate() {
			super.validate();

			// Throws IllegalStateException if any destination is set.
			Preconditions.checkState(mDestination == null, "Cannot specify a destination for a create operation");
		}

        /**
         * {@inheritDoc}
         */
		@Override
		protected CreatePlanNode createNode() {
			// Builder options are not passed, so the node gets fresh Options from the
			// three-argument constructor.
			return new CreatePlanNodeImpl(mIsSilent, mSource, mDestination);
		}
	}
}
