/*
 * Represents a modify update as a plan node with final fields: an optional delete projection, an
 * optional insert projection, a where clause, and the dataset the update reads from and writes to.
 * The nested builder records each part through its setters, and its validate step requires a where
 * clause, a dataset and at least one projection. toBuilder seeds a builder from an existing node,
 * and copy builds a new node holding the same part references. Equality and hashing cover the
 * superclass state plus all four parts.
 */
package com.selrobex.drasator.plan.update;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodeVisitor;
import com.selrobex.drasator.plan.ProjectionPlanNode;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.base.Preconditions;

/**
 * <p>Implementation node representing a modify operation</p>
 */
final class ModifyPlanNodeImpl extends AbstractUpdatePlanNode implements ModifyPlanNode {

	/**
	 * May be null, as may the delete projection, but the builder's validate rejects a node where
	 * both are null.
	 */
	private final ProjectionPlanNode mInsertProj;

	private final ProjectionPlanNode mDeleteProj;

	private final PlanNode mWhereClause;

	private final UpdateQueryDataset mActiveGraph;

	/**
	 * <p>Creates a new {@link ModifyPlanNodeImpl} instance.</p>
	 *  @param theDeleteProj the delete projection to apply
	 * @param theInsertProj the insert projection to apply
	 * @param theWhereClause the where clause of the modify to build the solution mappings from
	 * @param theActiveGraph the graph context to perform the operation on
	 */
	ModifyPlanNodeImpl(final ProjectionPlanNode theDeleteProj, final ProjectionPlanNode theInsertProj, final PlanNode theWhereClause, final UpdateQueryDataset theActiveGraph) {
		// Nothing is checked here, so a node built directly may hold null parts; only the
		// builder's validate enforces the required ones.
		mDeleteProj = theDeleteProj;
		mInsertProj = theInsertProj;
		mWhereClause = theWhereClause;
		mActiveGraph = theActiveGraph;
	}

    @Override
    protected boolean canEquals(final Object theObj) {
        return theObj instanceof ModifyPlanNodeImpl;
    }

    /**
	 * <p>Copy constructor used to create copies of this node.</p>
	 *
	 * @param theNode the node to copy
	 */
	ModifyPlanNodeImpl(final ModifyPlanNodeImpl theNode) {
		// The copy holds the same projection, where and dataset objects as the original, because
		// the getters return the fields themselves.
		super(theNode);

		mDeleteProj = theNode.getDelete();
		mInsertProj = theNode.getInsert();
		mWhereClause = theNode.getWhere();
		mActiveGraph = theNode.getDataset();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ProjectionPlanNode getInsert() {
		return mInsertProj;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ProjectionPlanNode getDelete() {
		return mDeleteProj;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PlanNode getWhere() {
		return mWhereClause;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UpdateQueryDataset getDataset() {
		return mActiveGraph;
	}

	@Override
	public ModifyPlanNodeBuilder toBuilder() {
		return new ModifyPlanNodeBuilderImpl(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PlanNodeType getType() {
		return PlanNodeType.Modify;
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
	public PlanNode copy() {
		return new ModifyPlanNodeImpl(this);
	}

	@Override
	public int hashCode() {
		// Hashes the same four fields that equals compares, so equal nodes get equal hashes.
		return super.hashCode() ^ Objects.hashCode(mActiveGraph, mDeleteProj, mInsertProj, mWhereClause);
	}

	@Override
	public boolean equals(final Object theObj) {
		if (theObj == null) {
			return false;
		}
		else if (theObj == this) {
			return true;
		}
		else if (theObj instanceof ModifyPlanNodeImpl) {
			final ModifyPlanNodeImpl aNode = (ModifyPlanNodeImpl) theObj;

			// mActiveGraph is compared by a direct call, so it has to be non-null here; the other
			// parts use Objects.equal because either projection may be null.
			return super.equals(theObj) &&
			       mActiveGraph.equals(aNode.mActiveGraph) &&
			       Objects.equal(mDeleteProj, aNode.mDeleteProj) &&
			       Objects.equal(mInsertProj, aNode.mInsertProj) &&
			       Objects.equal(mWhereClause, aNode.mWhereClause);
		}
		else {
			return false;
		}
	}

	/**
	 * <p>Builder instance that allows building instances of {@link ModifyPlanNode}.</p>
	 */
	/* package */ static final class ModifyPlanNodeBuilderImpl extends AbstractUpdatePlanNodeBuilder<ModifyPlanNode>
                                                                  implements ModifyPlanNodeBuilder {

		private ProjectionPlanNode mInsertProj;

		private ProjectionPlanNode mDeleteProj;

		private PlanNode mWhereClause;

        private UpdateQueryDataset mDataset;

		ModifyPlanNodeBuilderImpl() {
			super();
		}

		ModifyPlanNodeBuilderImpl(final ModifyPlanNode theNode) {
			super();

			// Lets a caller change one part through a setter and rebuild the rest unchanged.
			mInsertProj = theNode.getInsert();
			mDeleteProj = theNode.getDelete();
			mWhereClause = theNode.getWhere();
			mDataset = theNode.getDataset();
		}

		@Override
		protected void validate() {
			super.validate();

			// For example, a builder given insert, where and dataset passes, while one given only
			// where and dataset fails here with IllegalStateException.
			Preconditions.checkState(mInsertProj != null || mDeleteProj != null, "Either a delete or an insert expression must be provided.");
			Preconditions.checkState(mWhereClause != null, "A where clause must be specified");
			Preconditions.checkState(mDataset != null, "A dataset must be specified");
		}

		@Override
		protected ModifyPlanNode createNode() {
			// The constructor takes the delete projection before the insert one, so this argument
			// order must match or the two would swap.
			return new ModifyPlanNodeImpl(mDeleteProj, mInsertProj, mWhereClause, mDataset);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public ModifyPlanNodeBuilder insert(final ProjectionPlanNode theInsertProjection) {
			mInsertProj = theInsertProjection;
			return this;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public ModifyPlanNodeBuilder delete(final ProjectionPlanNode theDeleteProjection) {
			mDeleteProj = theDeleteProjection;
			return this;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public ModifyPlanNodeBuilder where(final PlanNode theNode) {
			mWhereClause = theNode;
			return this;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public ModifyPlanNodeBuilder activeGraph(final UpdateQueryDataset theDataset) {
			// This setter fills the dataset that the built node returns from getDataset.
			mDataset = theDataset;
			return this;
		}
	}
}
