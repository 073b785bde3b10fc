/*
 * Represents a direct lookup hash join on a single key. Its constructor refuses any right input
 * whose sort order is not compatible with that key. Inputs, filter, outer type, cost, cardinality
 * and variable sets are held by the join base class. The node reports the left input's sort order
 * as its own and labels itself DirectHashJoin.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * An immutable direct hash-join plan node.
 *
 */
public class DirectHashJoinPlanNode extends JoinPlanNodeImpl {

	DirectHashJoinPlanNode(PlanNode theLeft, PlanNode theRight, Expression theFilter, int theJoinKey, OuterType theOuterType,
	                       double theTotalCost, Cardinality theCardinality, ImmutableSet<Integer> theSubjVars, ImmutableSet<Integer> thePredVars,
	                       ImmutableSet<Integer> theObjVars, ImmutableSet<Integer> theContextVars, ImmutableSet<Integer> theAssuredVars,
	                       ImmutableSet<Integer> theAllVars) {
		super(theLeft, theRight, theFilter, theJoinKey, theOuterType, theTotalCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);

		// Checked after super, so an invalid right input throws IllegalStateException with both
		// plans printed in the message.
		assertSortType(theLeft, theRight, theJoinKey);
		Preconditions.checkState(theRight.getSortType().isCompatible(theJoinKey),
		           "right variable %s is not compatible with the join key %s",
		           theRight.getSortType(),
		           theJoinKey);
	}

	private static void assertSortType(final PlanNode left,
	                                   final PlanNode right,
	                                   final int joinKey) {

		// isCompatible(joinKey) decides whether the right side's order fits the key; if it fails,
		// the exception is thrown before any node is returned.
		if (!right.getSortType().isCompatible(joinKey)) {

			final String message = String.format(
				"Invalid direct lookup join: right argument\n%s\ndoes not have a valid sort order compatible with the left\n%s\njoin key=%d",
				PlanUtil.toString(right),
				PlanUtil.toString(left),
				joinKey);

			throw new IllegalStateException(message);
		}
	}

	/**
	 * Copies keep only the base-class state, since this class adds no fields.
	 */
	DirectHashJoinPlanNode(DirectHashJoinPlanNode theNode) {
		super(theNode);
	}

	@Override
	public JoinPlanNode copy() {
		return new DirectHashJoinPlanNode(this);
	}

	@Override
	public JoinType getJoinType() {
		return JoinType.DirectHash;
	}


	@Override
	protected String getJoinTypeAsString() {
		return "DirectHashJoin";
	}

	@Override
	public SortType getSortType() {
		// Output order follows the left input, whatever order the right side has.
		return getLeft().getSortType();
	}

	@Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected boolean canEquals(Object theObj) {
		return theObj instanceof DirectHashJoinPlanNode;
	}
}
