/*
 * Base for plan nodes with any number of children plus a sort type, together with a builder that
 * collects those children. hashCode folds the children's hashes with XOR, which ignores their
 * order, and mixes in the node type. equals instead compares the child lists element by element in
 * order and then defers to the parent's type comparison. The copy constructor takes an immutable
 * snapshot of the source's children, while the main constructor keeps the list it is given.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

import java.util.List;
import java.util.Objects;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;

public abstract class AbstractNaryPlanNode extends AbstractPlanNode implements NaryPlanNode {
	final List<PlanNode>mChildNodes;
	final SortType mSortType;

	protected AbstractNaryPlanNode(final List<PlanNode> children, SortType sortType, final double theCost, final Cardinality theCardinality, final ImmutableSet<Integer> theSubjVars, final ImmutableSet<Integer> thePredVars, final ImmutableSet<Integer> theObjVars, final ImmutableSet<Integer> theContextVars, final ImmutableSet<Integer> theAssuredVars, final ImmutableSet<Integer> theAllVars) {
		super(theCost, theCardinality, theSubjVars, thePredVars, theObjVars, theContextVars, theAssuredVars, theAllVars);
        mChildNodes = children;
		mSortType = sortType;
    }

	protected AbstractNaryPlanNode(final AbstractNaryPlanNode theNode) {
		super(theNode);
		mChildNodes = ImmutableList.copyOf(theNode.mChildNodes);
		mSortType = theNode.mSortType;
	}

	@Override
    public List<PlanNode> getChildNodes() {
        return mChildNodes;
    }

	@Override
	public int getArity() {
		return mChildNodes.size();
	}

	@Override
	public SortType getSortType() {
		return mSortType;
	}

	@Override
	public int hashCode() {
		// For example, children hashing to 5 and 3 fold to 5 ^ 3 = 6 in either order, and two
		// children with equal hashes cancel to 0.
		return Objects.hash(mChildNodes.stream().mapToInt(Object::hashCode).reduce(0, (first, second) -> first ^ second), getType());
	}

	@Override
    public boolean equals(Object theObj) {
        if (theObj == null) {
            return false;
        }
        else if (theObj == this) {
            return true;
        }
        else if (theObj instanceof AbstractNaryPlanNode) {
            final AbstractNaryPlanNode aNode = (AbstractNaryPlanNode) theObj;
            return (aNode.canEquals(this) && mChildNodes.equals((aNode).mChildNodes) && super.equals(theObj));
		}
		else {
            return false;
        }
    }
	
	static abstract class AbstractNaryPlanNodeBuilderImpl<T extends NaryPlanNode> extends AbstractPlanNodeBuilder<T> implements NaryPlanNodeBuilder<T> {
		List<PlanNode> mChildNodes;

		@Override
		public AbstractNaryPlanNodeBuilderImpl<T> children(final Iterable<? extends PlanNode> theChildren) {
			// A List argument is kept as is, so later changes to it show through in the node. Any
			// other iterable is copied into an immutable list.
			if (theChildren instanceof List) {
				mChildNodes = (List<PlanNode>) theChildren;
			}
			else {
				mChildNodes = ImmutableList.copyOf(theChildren);
			}
			return this;
		}

		@Override
		public AbstractNaryPlanNodeBuilderImpl<T> children(final PlanNode... theChildren) {
			mChildNodes = ImmutableList.copyOf(theChildren);
			return this;
		}

		@Override
		protected void validate() {
			// With assertions enabled, at least two children are required and an unset list throws
			// NullPointerException. With assertions disabled, the whole check is skipped.
			assert mChildNodes.size() > 1;
			super.validate();
		}
	}
}
