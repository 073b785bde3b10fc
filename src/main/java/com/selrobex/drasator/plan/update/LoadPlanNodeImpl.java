package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>UpdatePlanNode implementation representing a LOAD operation.</p>
 */
final class LoadPlanNodeImpl extends AbstractGraphUpdatePlanNode implements LoadPlanNode {

	/**
	 * <p>Constructs a new LoadPlanNodeImpl.</p>
	 *
	 * @param theSilent whether the operation is silent
	 * @param theSource the source URI to load data from
	 * @param theDestination the destination graph
	 */
	LoadPlanNodeImpl(boolean theSilent, final Resource theSource, final Resource theDestination) {
		super(theSilent, theSource, theDestination);
	}

    @Override
    protected boolean canEquals(final Object theObj) {
        // Limits equality to LoadPlanNodeImpl instances, so a LOAD never equals another graph
        // update node with the same source and destination.
        return theObj instanceof LoadPlanNodeImpl;
    }

    /**
	 * <p>Constructor used to create copies of this node</p>
	 *
	 * @param theLoadPlanNode the node to copy
	 */
	LoadPlanNodeImpl(final LoadPlanNodeImpl theLoadPlanNode) {
		super(theLoadPlanNode);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Load;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

    @Override
    public LoadPlanNodeBuilder toBuilder() {
        return new LoadPlanNodeBuilderImpl(this);
    }

    /**
	 * {@inheritDoc}
	 */
	@Override
	public PlanNode copy() {
		return new LoadPlanNodeImpl(this);
	}

	/**
	 * <p>Builder instance for creating {@link LoadPlanNode} instances.</p>
	 */
	static class LoadPlanNodeBuilderImpl extends AbstractGraphUpdatePlanNodeBuilder<LoadPlanNode> implements LoadPlanNodeBuilder {

        LoadPlanNodeBuilderImpl() {
            super();
        }

        LoadPlanNodeBuilderImpl(final GraphUpdatePlanNode theNode) {
            super(theNode);
        }

        @Override
        public LoadPlanNodeBuilder destination(final Resource theResource) {
            // Narrows the base setter's return type so chained calls keep the LoadPlanNodeBuilder
            // methods. The cast holds only while the base setter returns this same builder.
            return (LoadPlanNodeBuilder) super.destination(theResource);
        }

        @Override
        public LoadPlanNodeBuilder silent(final boolean theIsSilent) {
            return (LoadPlanNodeBuilder) super.silent(theIsSilent);
        }

        @Override
        public LoadPlanNodeBuilder source(final Resource theResource) {
            return (LoadPlanNodeBuilder) super.source(theResource);
        }

        @Override
		protected void validate() {
			super.validate();

			// A missing destination becomes Contexts.DEFAULT before createNode runs, so a LOAD
			// with no target graph still builds and the node never holds a null destination.
			if (mDestination == null) {
				mDestination = Contexts.DEFAULT;
			}

			// Only an IRI source passes. A blank node fails, and so does a null source, because
			// null is never an instance of IRI.
			Preconditions.checkState(mSource instanceof IRI, "Cannot have a BNode source for a load");
		}

		@Override
		protected LoadPlanNode createNode() {
			return new LoadPlanNodeImpl(mIsSilent, mSource, mDestination);
		}
	}
}
