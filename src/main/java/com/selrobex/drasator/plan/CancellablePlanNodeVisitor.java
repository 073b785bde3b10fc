/*
 * Walks plan trees like its base visitor, but checks a cancel flag before each node and before
 * each child. A subclass calls cancel, for instance from defaultVisit, and the walk then unwinds
 * without visiting anything more. The flag is never cleared, so an instance serves a single walk.
 */
package com.selrobex.drasator.plan;

/**
 * A {@link BasePlanNodeVisitor} whose walk can be stopped: once {@link #cancel()} is called, no further node is
 * visited, which spares the rest of the walk when a visitor has found what it looks for.
 */
public class CancellablePlanNodeVisitor extends BasePlanNodeVisitor {

	/**
	 * Never reset once set.
	 */
	private boolean mCancelled = false;

	/**
	 * Stops the walk.
	 */
	protected void cancel() {
		mCancelled = true;
	}

	/**
	 * @return whether the walk was stopped
	 */
	protected boolean isCancelled() {
		return mCancelled;
	}

	@Override
	protected void binaryVisit(final BinaryPlanNode theNode) {
		if (mCancelled) {
			return;
		}

		// This runs before the children, so cancelling here skips the whole subtree.
		defaultVisit(theNode);

		if (!mCancelled) {
			theNode.getLeft().accept(this);
		}

		if (!mCancelled) {
			theNode.getRight().accept(this);
		}
	}

	@Override
	protected void unaryVisit(final UnaryPlanNode theNode) {
		if (mCancelled) {
			return;
		}

		defaultVisit(theNode);

		// A unary node may lack its argument; a null argument is skipped rather than visited.
		if (!mCancelled && theNode.getArg() != null) {
			theNode.getArg().accept(this);
		}
	}

	@Override
	protected void naryVisit(final NaryPlanNode theNode) {
		if (mCancelled) {
			return;
		}

		defaultVisit(theNode);

		for (PlanNode aChild : theNode.getChildNodes()) {
			if (mCancelled) {
				break;
			}
			aChild.accept(this);
		}
	}
}
