/*
 * Builds and represents a block-nested-loop/bind join whose join keys are every variable that both
 * inputs assure. The builder derives the output variable sets and the key array from its left and
 * right inputs. The node stores the keys and an opaque id and always reports itself unsorted.
 * Copies and toBuilder carry the id, inputs, constraint, outer type, cost and cardinality, while
 * the keys are recomputed each time a node is rebuilt.
 */
package com.selrobex.drasator.plan;

import com.selrobex.common.base.Copyables;
import com.selrobex.drasator.index.statistics.Cardinality;
import com.selrobex.drasator.plan.filter.Expression;

import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Sets;
import shadow.com.google.common.google.common.primitives.Ints;

/**
 * An immutable block-nested-loop/bind-join plan node
 */
public class BlockBindJoinPlanNode extends JoinPlanNodeImpl {

	/**
	 * The var ID of the table to be scanned
	 */
	private final Object mId;

	/**
	 * Variables assured by both inputs; only the first entry is handed to the superclass as its
	 * single join key.
	 */
	private final int[] mJoinKeys;

	/**
	 * Create a new block nested loop join/bind join node
	 */
	BlockBindJoinPlanNode(PlanNode theLeft, PlanNode theRight, Object theId, Expression theFilter, int[] theJoinKeys, OuterType theOuterType,
	                      double theCost, Cardinality theCardinality, ImmutableSet<Integer> theSubjVars, ImmutableSet<Integer> thePredVars,
	                      ImmutableSet<Integer> theObjVars, ImmutableSet<Integer> theContextVars, ImmutableSet<Integer> theAssuredVars,
	                      ImmutableSet<Integer> theAllVars) {
		// theJoinKeys must hold at least one entry, otherwise reading its first element throws
		// ArrayIndexOutOfBoundsException.
		super(false, theLeft, theRight, theFilter, theJoinKeys[0], theOuterType, theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);

		mId = theId;
		mJoinKeys = theJoinKeys;
	}

	BlockBindJoinPlanNode(BlockBindJoinPlanNode theNode) {
		super(theNode);

		mId = theNode.mId;
		// The key array is shared, not cloned, so the copy and the original refer to the same
		// array.
		mJoinKeys = theNode.mJoinKeys;
	}

	public Object getId() {
		return mId;
	}

	public int[] getJoinKeys() {
		return mJoinKeys;
	}

	@Override
	public JoinPlanNode copy() {
		return new BlockBindJoinPlanNode(this);
	}

	@Override
	public JoinType getJoinType() {
		return JoinType.BlockBind;
	}

	@Override
	public SortType getSortType() {
		// Reports no sort order whatever order the inputs have.
		return SortType.UNSORTED;
	}

	@Override
	public BlockBindJoinBuilder toBuilder() {
		// Join keys are not passed on here; createNode recomputes them from the inputs' assured
		// variables.
		return (BlockBindJoinBuilder) new BlockBindJoinBuilder()
				.id(mId)
				.left(getLeft())
				.right(getRight())
				.constraint(Copyables.copy(getConstraint()))
				.outer(getOuterType())
				.cost(getCost())
				.cardinality(getCardinality());
	}

	@Override
	public void accept(PlanNodeVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	protected boolean canEquals(Object theObj) {
		return theObj instanceof BlockBindJoinPlanNode;
	}

	@Override
	public int hashCode() {
		// Including the class in the hash keeps this join type apart from other join types that
		// have equal superclass state.
		return Objects.hashCode(super.hashCode(), getClass());
	}

	public static final class BlockBindJoinBuilder extends JoinNodeBuilderImpl {

		private Object mId;

		public BlockBindJoinBuilder() {
			mJoinType = JoinType.BlockBind;
		}

		public BlockBindJoinBuilder id(Object id) {
			mId = id;
			return this;
		}

		public BlockBindJoinBuilder right(PlanNode right) {
			super.right(right);
			return this;
		}

		public BlockBindJoinBuilder left(PlanNode left) {
			super.left(left);
			return this;
		}

		@Override
		protected BlockBindJoinPlanNode createNode() {
			ImmutableSet.Builder<Integer> aSubjVars = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> aPredVars = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> aObjVars = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> aCtxVars = ImmutableSet.builder();
			ImmutableSet.Builder<Integer> aAllVars = ImmutableSet.builder();

			// block scan/bind joins must return the union of the variables as the keys
			// are not necessarily in the results
			aSubjVars.addAll(mLeft.getSubjectVars());
			aSubjVars.addAll(mRight.getSubjectVars());

			aPredVars.addAll(mLeft.getPredicateVars());
			aPredVars.addAll(mRight.getPredicateVars());

			aObjVars.addAll(mLeft.getObjectVars());
			aObjVars.addAll(mRight.getObjectVars());

			aCtxVars.addAll(mLeft.getContextVars());
			aCtxVars.addAll(mRight.getContextVars());

			aAllVars.addAll(mLeft.getAllVars());
			aAllVars.addAll(mRight.getAllVars());

			// An outer join may leave the right side unmatched, so it keeps only the left side's
			// assured vars: left {1,2} and right {2,3} give {1,2} when outer and {1,2,3}
			// otherwise.
			ImmutableSet<Integer> aAssuredVars = isOuter()
				? mLeft.getAssuredVars()
				: Sets.union(mLeft.getAssuredVars(), mRight.getAssuredVars()).immutableCopy();

			// Join keys are the assured vars common to both sides, so left {1,2} and right {2,3}
			// give [2]. With no common var the array is empty, and the node constructor fails on
			// its first element.
			return new BlockBindJoinPlanNode(mLeft, mRight, mId, mCondition, Ints.toArray(Sets.intersection(mLeft.getAssuredVars(), mRight.getAssuredVars())), mOuterType, mCost, mCardinality,
			                          aSubjVars.build(), aPredVars.build(), aObjVars.build(), aCtxVars.build(), aAssuredVars, aAllVars.build());
		}
	}
}
