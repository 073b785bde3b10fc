/*
 * Plan node for a Clear update on one graph. It is built through the three-argument base
 * constructor, so each node gets fresh Options. Its builder needs a source and rejects any
 * destination. toBuilder seeds the builder from this node without going through the setters, and
 * copy shares all fields with this node.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.drasator.stark.Resource;

import shadow.com.google.common.google.common.base.Preconditions;

final class ClearPlanNodeImpl extends AbstractGraphUpdatePlanNode implements ClearPlanNode {

	ClearPlanNodeImpl(final boolean theSilent, final Resource theSource, final Resource theDestination) {
		super(theSilent, theSource, theDestination);
	}

	ClearPlanNodeImpl(final ClearPlanNodeImpl theClearPlanNode) {
		super(theClearPlanNode);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean canEquals(final Object theObj) {
		// Limits equality to other ClearPlanNodeImpl instances.
		return theObj instanceof ClearPlanNodeImpl;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Clear;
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
	public ClearPlanNodeBuilder toBuilder() {
		// Seeds the builder directly from this node's fields, with no nullToDefault pass.
		return new ClearPlanNodeBuilderImpl(this);
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public PlanNode copy() {
		// The copy shares source, destination and options with this node.
		return new ClearPlanNodeImpl(this);
	}

    /**
     * Default {@link ClearPlanNode.ClearPlanNodeBuilder} implementation
     *
     */
	static class ClearPlanNodeBuilderImpl extends AbstractGraphUpdatePlanNodeBuilder<ClearPlanNode> implements ClearPlanNodeBuilder {

		ClearPlanNodeBuilderImpl() {
		}

		ClearPlanNodeBuilderImpl(final GraphUpdatePlanNode theNode) {
			super(theNode);
		}

        /**
         * {@inheritDoc}
         */
		@Override
		public ClearPlanNodeBuilder destination(final Resource theResource) {
			return (ClearPlanNodeBuilder) super.destination(theResource);
		}

        /**
         * {@inheritDoc}
         */
		@Override
		public ClearPlanNodeBuilder silent(final boolean theIsSilent) {
			return (ClearPlanNodeBuilder) super.silent(theIsSilent);
		}

        /**
         * {@inheritDoc}
         */
		@Override
		public ClearPlanNodeBuilder source(final Resource theResource) {
			return (ClearPlanNodeBuilder) super.source(theResource);
		}

        /**
         * {@inheritDoc}
         */
		@Override
		protected void validate() {
			super.validate();

			// Throws IllegalStateException if destination(...) left any non-null value.
			Preconditions.checkState(mDestination == null, "Cannot specify a destination for a clear operation");
		}

		@Override
		protected ClearPlanNode createNode() {
			// No options are passed, so options set on the builder are not carried into the node,
			// which gets fresh Options.
			return new ClearPlanNodeImpl(mIsSilent, mSource, mDestination);
		}
	}
}
