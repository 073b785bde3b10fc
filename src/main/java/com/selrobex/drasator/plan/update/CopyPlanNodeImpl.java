/*
 * Plan node for a Copy update from a source graph into a destination graph, carrying options like
 * Add. Its builder can be seeded from an existing node through toBuilder, which copies fields
 * without the setters. validate requires both a source and a destination. copy uses the copy
 * constructor, which shares every field with this node.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.drasator.stark.Resource;

import shadow.com.google.common.google.common.base.Preconditions;

final class CopyPlanNodeImpl extends AbstractGraphUpdatePlanNode implements CopyPlanNode {

	CopyPlanNodeImpl(final boolean theSilent, final Resource theSource, final Resource theDestination, final Options theOptions) {
		super(theSilent, theSource, theDestination, theOptions);
	}

	CopyPlanNodeImpl(final CopyPlanNodeImpl theCopyPlanNode) {
		super(theCopyPlanNode);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean canEquals(final Object theObj) {
		// Limits equality to other CopyPlanNodeImpl instances, so a Copy never equals an Add with
		// the same graphs.
		return theObj instanceof CopyPlanNodeImpl;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Copy;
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
	public CopyPlanNodeBuilder toBuilder() {
		// Seeds the builder directly from this node's fields, so no nullToDefault pass happens.
		return new CopyPlanNodeBuilderImpl(this);
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public PlanNode copy() {
		// The copy shares source, destination and options with this node.
		return new CopyPlanNodeImpl(this);
	}

    /**
     * Default {@link CopyPlanNodeBuilder} implementation
     *
     */
	static class CopyPlanNodeBuilderImpl extends AbstractGraphUpdatePlanNodeBuilder<CopyPlanNode> implements CopyPlanNodeBuilder {
		CopyPlanNodeBuilderImpl() {
		}

		CopyPlanNodeBuilderImpl(final GraphUpdatePlanNode theNode) {
			super(theNode);
		}

        /**
         * {@inheritDoc}
         */
		@Override
		public CopyPlanNodeBuilder destination(final Resource theResource) {
			// The base setter returns this, so the narrowing cast always succeeds.
			return (CopyPlanNodeBuilder) super.destination(theResource);
		}

        /**
         * {@inheritDoc}
         */
		@Override
		public CopyPlanNodeBuilder silent(final boolean theIsSilent) {
			return (CopyPlanNodeBuilder) super.silent(theIsSilent);
		}

        /**
         * {@inheritDoc}
         */
		@Override
		public CopyPlanNodeBuilder source(final Resource theResource) {
			return (CopyPlanNodeBuilder) super.source(theResource);
		}

        /**
         * {@inheritDoc}
         */
		@Override
		public CopyPlanNodeBuilder options(final Options theOptions) {
			// Overridden so that chaining after options(...) keeps the Copy builder type.
			return (CopyPlanNodeBuilder) super.options(theOptions);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void validate() {
			super.validate();

			// Runs after the base source check, so a Copy needs both graphs set.
			Preconditions.checkState(mDestination != null, "You must specify a destination graph.");
		}

        /**
         * {@inheritDoc}
         */
		@Override
		protected CopyPlanNode createNode() {
			// Passes the builder's options into the node.
			return new CopyPlanNodeImpl(mIsSilent, mSource, mDestination, mOptions);
		}
	}
}
