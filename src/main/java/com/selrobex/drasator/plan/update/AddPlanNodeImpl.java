/*
 * Plan node for an Add update between two graphs, keeping the silent flag, source, destination and
 * options from the base class. Its nested builder requires both a source and a destination before
 * it creates a node. toBuilder replays this node's fields through the builder setters, so source
 * and destination go through Contexts.nullToDefault again. copy uses the copy constructor, which
 * shares every field with this node.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.drasator.stark.Resource;

import shadow.com.google.common.google.common.base.Preconditions;

final class AddPlanNodeImpl extends AbstractGraphUpdatePlanNode implements AddPlanNode {
	
	protected AddPlanNodeImpl(final boolean theSilent, final Resource theSource, final Resource theDestination, final Options theOptions) {
		super(theSilent, theSource, theDestination, theOptions);
	}
	
	protected AddPlanNodeImpl(final AddPlanNodeImpl theNode) {
		super(theNode);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean canEquals(final Object theObj) {
		// Limits equality to other AddPlanNodeImpl instances, so an Add node never equals another
		// graph operation that has the same fields.
		return theObj instanceof AddPlanNodeImpl;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Add;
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
	public AddPlanNodeBuilder toBuilder() {
		// Builds through setters instead of a seeding constructor, so source and destination are
		// passed through Contexts.nullToDefault again.
		return new AddPlanNodeBuilderImpl()
		               .destination(getDestinationGraph())
		               .source(getSourceGraph())
		               .silent(isSilent())
                       .options(getOptions());
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public AddPlanNode copy() {
		// The copy shares source, destination and options with this node.
		return new AddPlanNodeImpl(this);
	}

    /**
     * Default {@link AddPlanNodeBuilder} implementation
     *
     */
	public static final class AddPlanNodeBuilderImpl extends AbstractGraphUpdatePlanNodeBuilder<AddPlanNode> implements AddPlanNodeBuilder {

        /**
         * {@inheritDoc}
         */
		@Override
		public AddPlanNodeBuilderImpl silent(boolean theIsSilent) {
			// The base setter returns this, so the cast always succeeds and chained calls keep the
			// concrete builder type.
			return (AddPlanNodeBuilderImpl) super.silent(theIsSilent);
		}

        /**
         * {@inheritDoc}
         */
		@Override
		protected AddPlanNode createNode() {
			// Builds the node with the builder's options, so options set on the builder reach the
			// node.
			return new AddPlanNodeImpl(mIsSilent, mSource, mDestination, mOptions);
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void validate() {
			super.validate();
			
			// Adds a destination check on top of the base check for a source, so an Add needs both
			// graphs set.
			Preconditions.checkState(mDestination != null, "You must specify a destination graph.");
		}

        /**
         * {@inheritDoc}
         */
		@Override
		public AddPlanNodeBuilder destination(final Resource theResource) {
			return (AddPlanNodeBuilderImpl) super.destination(theResource);
		}

        /**
         * {@inheritDoc}
         */
		@Override
		public AddPlanNodeBuilder source(final Resource theResource) {
			return (AddPlanNodeBuilderImpl) super.source(theResource);
		}

        /**
         * {@inheritDoc}
         */
        @Override
        public AddPlanNodeBuilder options(Options theOptions) {
            return (AddPlanNodeBuilderImpl) super.options(theOptions);
        }
	}
}
