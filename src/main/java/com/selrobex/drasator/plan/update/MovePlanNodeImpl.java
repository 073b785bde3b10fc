package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.drasator.stark.Resource;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>Implementation of a plan node representing a MOVE operation.</p>
 */
final class MovePlanNodeImpl extends AbstractGraphUpdatePlanNode implements MovePlanNode {

	/**
	 * <p>Constructs a new MovePlanNodeImpl.</p>
	 *  @param theSilent whether the operation is silent
	 * @param theSource the source graph to operate on
	 * @param theDestination the destination graph to copy the data to
	 */
	MovePlanNodeImpl(boolean theSilent, final Resource theSource, final Resource theDestination) {
		super(theSilent, theSource, theDestination);
	}

    @Override
    protected boolean canEquals(final Object theObj) {
        // Limits equality to MovePlanNodeImpl instances, so a MOVE never equals an ADD or COPY
        // with the same graphs.
        return theObj instanceof MovePlanNodeImpl;
    }

    /**
	 * <p>Copy constructor used to create copies of this instance.</p>
	 *
	 * @param theMovePlanNode the node to copy
	 */
	MovePlanNodeImpl(final MovePlanNodeImpl theMovePlanNode) {
		// All state is held in the base class, so the base copy is the whole copy.
		super(theMovePlanNode);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Move;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

    @Override
    public MovePlanNodeBuilder toBuilder() {
        return new MovePlanNodeBuilderImpl(this);
    }

    /**
	 * {@inheritDoc}
	 */
	@Override
	public PlanNode copy() {
		return new MovePlanNodeImpl(this);
	}

	/**
	 * <p>Builder instance allowing for the creation {@link MovePlanNode} instances.</p>
	 */
	static class MovePlanNodeBuilderImpl extends AbstractGraphUpdatePlanNodeBuilder<MovePlanNode> implements MovePlanNodeBuilder {

        MovePlanNodeBuilderImpl() {
            super();
        }

        MovePlanNodeBuilderImpl(final GraphUpdatePlanNode theNode) {
            super(theNode);
        }

        @Override
        public MovePlanNodeBuilder destination(final Resource theResource) {
            // Narrows the base setter's return type for chaining. The cast holds only while the
            // base setter returns this same builder.
            return (MovePlanNodeBuilder) super.destination(theResource);
        }

        @Override
        public MovePlanNodeBuilder silent(final boolean theIsSilent) {
            return (MovePlanNodeBuilder) super.silent(theIsSilent);
        }

        @Override
        public MovePlanNodeBuilder source(final Resource theResource) {
            return (MovePlanNodeBuilder) super.source(theResource);
        }

        @Override
		protected void validate() {
			super.validate();

			// Unlike LOAD, which falls back to the default graph, MOVE has no default destination
			// and fails validation without one.
			Preconditions.checkState(mDestination != null, "You must specify a destination graph.");
		}

		@Override
		protected MovePlanNode createNode() {
			return new MovePlanNodeImpl(mIsSilent, mSource, mDestination);
		}
	}
}
