/*
 * Joins two batch operators by draining the right side once into a SolutionBatchTable indexed on
 * the key variables, then letting the inherited lookup-join state machine probe that table with
 * each left row. The parent calls buildRHSLookupTable during its init step and then isRHSEmpty to
 * decide whether an inner join can end early. It then calls lookupBatchSequence once per left row,
 * and the joiner given to the parent combines that row with each returned right batch. The table
 * is the state these calls share, and copyForArguments can hand it to a copy so the right side is
 * not drained again.
 */
package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.common.base.AutoCloser;
import com.selrobex.memory.structure.OperationTracker;
import com.selrobex.drasator.plan.Costs;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.eval.ExecutionMonitor;
import com.selrobex.drasator.plan.eval.vector.collection.BatchSequence;
import com.selrobex.drasator.plan.eval.vector.collection.SolutionBatchTable;
import com.selrobex.drasator.plan.filter.Expression;

import java.util.Set;

import javax.annotation.Nonnull;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * Hash join which builds a lookup table from the RHS on the key variables and probes it with the rows of the LHS.
 */
public final class HashJoinBatchOp extends LookupJoinBatchOp {

	/**
	 * Plan node of the right side; when non-null it receives the observed right row count after
	 * the table is built.
	 */
	private final PlanNode mRightNode;

	/**
	 * Estimate passed, cast to int, as the sizing argument of the table builder.
	 */
	private final long mEstRHSCardinality;

	private final ImmutableSet<Integer> mKeyVars;

	// if the left is a pipeline breaker then we should not do work on open
	private final boolean mIsLeftPipelineBreaker;

	/**
	 * Null until buildRHSLookupTable runs; after that it is reused, and copyForArguments may move
	 * it to a copy and null it here.
	 */
	private SolutionBatchTable mTable;

	public HashJoinBatchOp(BatchOpContext theExecutionContext, BatchOperator theLHS, BatchOperator theRHS,
	                       PlanNode theLeftNode, PlanNode theRightNode, Set<Integer> theKeyVars, long theRightCardinality,
	                       boolean theIsOuter, Expression theCondition) {
		// The probe side keeps the left variables minus the keys, because the build side supplies
		// all right variables, keys included; with an empty key set every left variable is kept
		// and the join becomes a cross product.
		super(theExecutionContext, theLHS, theRHS, theLeftNode, theIsOuter, theCondition,
		      new SolutionBatchJoiner(theExecutionContext, // here we compute the probe side of the join
		                              Sets.difference(theLHS.getVars(), theKeyVars), // could be everything on the LHS in case of a cross product
		                              theRHS.getVars(), // build side vars
		                              theCondition));
		Preconditions.checkNotNull(theLHS, "HashJoin left side cannot be null");
		Preconditions.checkNotNull(theRHS, "HashJoin right side cannot be null");

		// Throws IllegalStateException unless both sides bind every key; for example, keys {1}
		// with left vars {1,2} and right vars {3} fail.
		Preconditions.checkState(theLHS.getVars().containsAll(theKeyVars) && theRHS.getVars().containsAll(theKeyVars));

		mRightNode = theRightNode;
		mEstRHSCardinality = theRightCardinality;
		mKeyVars = ImmutableSet.copyOf(theKeyVars);

		// if the cost is greater than 0 then this is a pipeline breaker
		mIsLeftPipelineBreaker = theLeftNode != null && Costs.getIrreducibleCost(theLeftNode) > 0;

		assert theLeftNode == null || theLeftNode.getAssuredVars().containsAll(theKeyVars);
	}

	@Override
	protected boolean checkHasLeftOnInit() {
		// Returning false makes the parent's init skip fetching the first left batch, so the right
		// table is built even if the left turns out empty; true lets an empty left end the join
		// before the right side is read.
		return !mIsLeftPipelineBreaker;
	}

	@Override
	protected boolean isRHSEmpty() {
		// The parent calls this right after the build; a true result ends an inner join at once,
		// while an outer join goes on to emit unmatched left rows.
		return mTable.couldBeEmpty();
	}

	@Override
	protected void buildRHSLookupTable(OperationTracker theOpTracker) {
		// Guard so that a later init after a reset reuses the existing table instead of draining
		// the right side again.
		if (mTable == null) {
			ExecutionMonitor eMon = mContext.getExecutionContext().getMonitor();
			// Try-with-resources closes the builder even if reading the right side fails; the
			// built table outlives it.
			try (SolutionBatchTable.Builder builder = mContext.getBatchSequence().table(mContext, mRHS.getVars(), mKeyVars,
			                                                                            (int) mEstRHSCardinality, theOpTracker)) {
				// The count returned here is what gets reported as the actual right cardinality.
				int rhsSize = mRHS.forEachRemaining(eMon, builder::add);
				mTable = builder.build();
				if (mRightNode != null) {
					mContext.getExecutionContext().getCardinalityNotifier().notify(rhsSize, mRightNode);
				}
			}
		}
	}

	@Nonnull
	@Override
	protected BatchSequence lookupBatchSequence(SolutionBatch.Row theRow) {
		// The parent treats BatchSequence.EMPTY as no match and moves to the next left row, or to
		// outer emission.
		return mTable.compatibleWith(theRow);
	}

	@Override
	public void close() {
		// mTable can be null here if the table was never built or was moved to a copy.
		AutoCloser.close(super::close, mTable);
	}

	@Override
	public void accept(BatchOperatorVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public BatchOperator copyForArguments(BatchOperator theNewLHS, BatchOperator theNewRHS) {
		HashJoinBatchOp copy = new HashJoinBatchOp(mContext,
		                                           theNewLHS,
		                                           theNewRHS,
		                                           mLeftNode,
		                                           mRightNode,
		                                           mKeyVars,
		                                           mEstRHSCardinality,
		                                           mIsOuter,
		                                           mCondition);
		// The table is only valid for the same right operator instance; ownership moves to the
		// copy and the field is nulled so closing this instance does not close the copy's table.
		if (theNewRHS == mRHS) {
			copy.mTable = mTable;
			mTable = null;
		}
		copy.mMemMetricsCollector = mMemMetricsCollector;
		return copy;
	}

	@Override
	public void closeNonRecursively() {
		// Like close, but without closing the child operators.
		AutoCloser.close(super::closeNonRecursively, mTable);
	}

	@Override
	public String toString() {
		// For example, keys {1,2} on an outer join without a condition give "HashJoin(keys=1, 2
		// outer)".
		return "HashJoin(keys=" + Joiner.on(", ").join(mKeyVars)
		       + (mIsOuter ? " outer" : "")
		       + (mCondition != null ? ", " + mCondition : "") + ")";
	}
}
