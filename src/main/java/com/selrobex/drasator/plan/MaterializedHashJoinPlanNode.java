/*
 * Plan node for a materialized hash join, reporting join type Hash; the join builder creates it
 * and passes the adaptive flag through. It hands all state to the base class, derives its sort
 * order from the left child, and replaces the base hashing and equality with versions built from
 * the outer type, filter and children.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;

import java.util.List;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.hash.HashCode;
import shadow.com.google.common.google.common.hash.Hashing;

/**
 * Materialized hash based join.
 */
public class MaterializedHashJoinPlanNode extends JoinPlanNodeImpl {

	MaterializedHashJoinPlanNode(final boolean theAdaptable,
	                             final PlanNode theLeft, final PlanNode theRight, final Expression theFilter, final int theTheJoinKey,
	                             final OuterType theOuterType, final double theCost, final Cardinality theCardinality,
	                             final ImmutableSet<Integer> theSubjVars, final ImmutableSet<Integer> thePredVars,
	                             final ImmutableSet<Integer> theObjVars, final ImmutableSet<Integer> theContextVars,
	                             final ImmutableSet<Integer> theAssuredVars, final ImmutableSet<Integer> theAllVars) {
		super(theAdaptable, theLeft, theRight, theFilter, theTheJoinKey, theOuterType, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars,
		      theAssuredVars, theAllVars);
	}

	/**
	 * Copy constructor used by copy(); all state is copied by the base class.
	 */
	MaterializedHashJoinPlanNode(final MaterializedHashJoinPlanNode theNode) {
		super(theNode);
	}

	@Override
	public JoinPlanNode copy() {
		return new MaterializedHashJoinPlanNode(this);
	}

	@Override
	public JoinType getJoinType() {
		return JoinType.Hash;
	}

	@Override
	protected String getJoinTypeAsString() {
		return "MaterializedHashJoin";
	}

	@Override
	public SortType getSortType() {
		// Output keeps the left child's sort order, except for a LeftHashedOuter join, which
		// reports UNSORTED.
		return mOuterType != OuterType.LeftHashedOuter ? getLeft().getSortType() : SortType.UNSORTED;
	}

	@Override
	public void accept(final PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected boolean canEquals(Object theObj) {
		return theObj instanceof MaterializedHashJoinPlanNode;
	}

	/**
	 * Combines the node type, the Hash join type and the ordered pair of child hashes; unlike the
	 * base version, the join key is left out.
	 */
	@Override
	public int hashCode() {
		return Hashing.combineUnordered(List.of(HashCode.fromInt(PlanNodeType.Join.hashCode()),
		                                HashCode.fromInt(JoinType.Hash.hashCode()),
		                                Hashing.combineOrdered(List.of(HashCode.fromInt(getLeft().hashCode()), HashCode.fromInt(getRight().hashCode()))))).asInt();
	}

	/**
	 * Checks only instanceof, not super.equals, and then compares outer type, filter (null-safe)
	 * and both children; the join key and the adaptive flag are not compared.
	 */
	@Override
	public boolean equals(final Object theObj) {
		if (!(theObj instanceof MaterializedHashJoinPlanNode)) {
			return false;
		}

		final MaterializedHashJoinPlanNode aOther = (MaterializedHashJoinPlanNode) theObj;

		return mOuterType == aOther.mOuterType &&
		       Objects.equal(mFilter, aOther.mFilter) &&
		       Objects.equal(getLeft(), aOther.getLeft()) &&
		       Objects.equal(getRight(), aOther.getRight());
	}
}
