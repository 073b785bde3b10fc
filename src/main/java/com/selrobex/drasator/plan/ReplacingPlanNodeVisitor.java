/*
 * Rewrites a plan tree by substituting mapped nodes. Nodes are looked up in the map through their
 * equals and hashCode at the root, at each child, at each member of a scope, and in the fallback
 * for node kinds without special handling. A replacement is used as it is, and its subtree is
 * never traversed.
 */
package com.selrobex.drasator.plan;

import java.util.Map;

import shadow.com.google.common.google.common.collect.ImmutableMap;

/**
 * Replaces nodes of a plan tree by other nodes: every node (at any depth) that equals a key of the
 * given map is replaced by the mapped node, whose own subtree is not visited. Everything else is
 * rebuilt around the replacements as by {@link TransformingPlanNodeVisitor}.
 */
public class ReplacingPlanNodeVisitor extends TransformingPlanNodeVisitor {

	private final Map<PlanNode, PlanNode> mReplacements;

	public ReplacingPlanNodeVisitor(final Map<? extends PlanNode, ? extends PlanNode> theReplacements) {
		// Copied into an immutable map, so later changes to the caller's map do not affect this
		// visitor; ImmutableMap.copyOf rejects null keys and values.
		mReplacements = ImmutableMap.<PlanNode, PlanNode>copyOf(theReplacements);
	}

	/**
	 * Returns the node with all the mapped nodes replaced.
	 */
	public PlanNode replace(final PlanNode theNode) {
		// Checked here so that a mapped root is returned without rebuilding anything.
		final PlanNode aReplacement = mReplacements.get(theNode);
		if (aReplacement != null) {
			return aReplacement;
		}
		return transform(theNode, this);
	}

	@Override
	protected PlanNode transformChild(final PlanNode theChild) {
		final PlanNode aReplacement = mReplacements.get(theChild);
		if (aReplacement != null) {
			// The replacement is also stored in the visitor's current node, mNode, so both the
			// return value and mNode carry the substitute.
			mNode = aReplacement;
			return aReplacement;
		}
		return super.transformChild(theChild);
	}

	@Override
	protected PlanNode transform(final ScopeNode theNode) {
		// Each scope member goes through replace, so every member is checked against the map on
		// its own. The parent is set before the loop and reset before the scope is built.
		currentParent(theNode);
		final ScopeNode.ScopeNodeBuilder aBuilder = theNode.toBuilder().clearNodes();
		for (PlanNode aNode : theNode.getAllNodes()) {
			aBuilder.join(replace(aNode));
		}
		resetParent();
		return aBuilder.build();
	}

	@Override
	protected PlanNode defaultTransform(final PlanNode theNode) {
		// Fallback for node kinds the base visitor does not rebuild: the node is swapped if it is
		// mapped and otherwise kept as it is.
		final PlanNode aReplacement = mReplacements.get(theNode);
		return aReplacement != null ? aReplacement : theNode;
	}
}
