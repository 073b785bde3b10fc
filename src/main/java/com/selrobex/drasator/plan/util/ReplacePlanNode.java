/*
 * Rewrites a plan so that one node, matched by identity, gives way to another, rebuilding the
 * nodes above it. The static replace handles a match at the root itself and otherwise runs a fresh
 * visitor and takes its result. During the visit, the mReplaced flag records the first match. Once
 * it is set, no further subtree is searched and the remaining children are kept as they are.
 */
package com.selrobex.drasator.plan.util;

import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BinaryPlanNodeBuilder;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;

import java.util.Arrays;

/**
 * Replaces one node of a plan (found by identity) by another: the first occurrence only. A unary node put in place of
 * a unary node takes the argument of the node it replaces (callers rebuild a node with a placeholder argument).
 */
public final class ReplacePlanNode extends TransformingPlanNodeVisitor {

	private final PlanNode mNodeToReplace;

	private final PlanNode mNewNode;

	/**
	 * Never reset, so a visitor serves one replacement only.
	 */
	private boolean mReplaced = false;

	/**
	 * @param theNodeToReplace the node replaced (matched by identity)
	 * @param theNewNode       the node put in its place
	 */
	public ReplacePlanNode(final PlanNode theNodeToReplace, final PlanNode theNewNode) {
		mNodeToReplace = theNodeToReplace;
		// The new node is prepared once here, already carrying the replaced node's argument when
		// both are unary.
		mNewNode = withArgOf(theNodeToReplace, theNewNode);
	}

	private static PlanNode withArgOf(final PlanNode theNodeToReplace, final PlanNode theNewNode) {
		// Replacing unary A(X) by unary B(Y) yields B(X). This is skipped when B already has X as
		// its argument, so no needless rebuild happens.
		if (theNodeToReplace instanceof UnaryPlanNode && theNewNode instanceof UnaryPlanNode
		    && ((UnaryPlanNode) theNewNode).getArg() != ((UnaryPlanNode) theNodeToReplace).getArg()) {
			return ((UnaryPlanNode) theNewNode).toBuilder().arg(((UnaryPlanNode) theNodeToReplace).getArg()).build();
		}
		return theNewNode;
	}

	/**
	 * @return the plan under the root with the node replaced
	 */
	public static PlanNode replace(final PlanNode theRoot, final PlanNode theNodeToReplace, final PlanNode theNewNode) {
		// The visitor only checks the children of the nodes it visits, so a match at the root must
		// be handled here.
		if (theRoot == theNodeToReplace) {
			return withArgOf(theNodeToReplace, theNewNode);
		}

		final ReplacePlanNode aVisitor = new ReplacePlanNode(theNodeToReplace, theNewNode);
		theRoot.accept(aVisitor);
		return aVisitor.getNode();
	}

	/**
	 * @return whether the node was replaced
	 */
	public boolean isReplaced() {
		return mReplaced;
	}

	@Override
	protected PlanNode naryTransform(final NaryPlanNode theNode) {
		currentParent(theNode);

		int i = 0;
		final PlanNode[] aChildren = new PlanNode[theNode.getChildNodes().size()];

		for (PlanNode aChild : theNode.getChildNodes()) {
			// Checked before descending, so the matched node's own subtree is not searched.
			if (!mReplaced && aChild == mNodeToReplace) {
				mReplaced = true;
				aChildren[i++] = mNewNode;
			}
			else if (!mReplaced) {
				aChild.accept(this);
				aChildren[i++] = getNode();
			}
			else {
				// After the replacement, the remaining children are kept unchanged.
				aChildren[i++] = aChild;
			}
		}

		resetParent();

		// Built anew even if no child changed.
		return theNode.toBuilder().children(Arrays.asList(aChildren)).build();
	}

	@Override
	protected PlanNode unaryTransform(final UnaryPlanNode theNode) {
		if (theNode.getArg() == mNodeToReplace) {
			mReplaced = true;
			return theNode.toBuilder().arg(mNewNode).build();
		}

		// Without a match here, the base visitor descends into the argument unless a replacement
		// already happened.
		return mReplaced ? theNode : super.unaryTransform(theNode);
	}

	@Override
	protected PlanNode binaryTransform(final BinaryPlanNode theNode) {
		// Left is checked first, so if the node sits on both sides only the left one is replaced.
		if (theNode.getLeft() == mNodeToReplace) {
			mReplaced = true;
			return theNode.toBuilder().left(mNewNode).build();
		}

		if (theNode.getRight() == mNodeToReplace) {
			mReplaced = true;
			return theNode.toBuilder().right(mNewNode).build();
		}

		if (mReplaced) {
			return theNode;
		}

		final BinaryPlanNodeBuilder<?> aBuilder = theNode.toBuilder();

		currentParent(theNode);

		aBuilder.getLeft().accept(this);
		final PlanNode aLeft = getNode();

		PlanNode aRight = aBuilder.getRight();
		// Skipped when the left subtree already held the match.
		if (!mReplaced) {
			aRight.accept(this);
			aRight = getNode();
		}

		aBuilder.left(aLeft).right(aRight);

		resetParent();

		return aBuilder.build();
	}
}
