/*
 * Tracks the ancestors of the node being visited as a stack. A subclass's visit pushes the node
 * with currentParent before visiting its children and pops it with resetParent afterwards. These
 * calls must pair, or later parents will be wrong.
 */
package com.selrobex.drasator.plan;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Predicate;

/**
 * A {@link PlanNodeVisitor} that knows the ancestors of the node being visited: a visit sets the node as the current
 * parent before visiting its children, and resets it after.
 */
public abstract class ParentAwarePlanNodeVisitor implements PlanNodeVisitor {

	/**
	 * The ancestors of the node being visited, innermost first.
	 */
	protected final Deque<PlanNode> mParentNodes = new ArrayDeque<>();

	/**
	 * Makes the given node the parent of the nodes visited next.
	 *
	 * @param theNode the node whose children are visited
	 */
	protected void currentParent(final PlanNode theNode) {
		// ArrayDeque rejects null, so passing a null node throws a NullPointerException.
		mParentNodes.push(theNode);
	}

	/**
	 * Goes back to the previous parent, after the children of the current one were visited.
	 */
	protected void resetParent() {
		// Popping an empty stack throws NoSuchElementException, so an unpaired reset fails.
		mParentNodes.pop();
	}

	/**
	 * @return the parent of the node being visited, or null for the root
	 */
	protected PlanNode getParent() {
		// peek gives null when the stack is empty, which is the case at the root.
		return mParentNodes.peek();
	}

	/**
	 * @param thePredicate a condition on nodes
	 * @return whether all the ancestors of the node being visited meet the condition (true for the root)
	 */
	protected boolean allParents(final Predicate<PlanNode> thePredicate) {
		// An empty stream matches any predicate, which is why this is true at the root.
		return mParentNodes.stream().allMatch(thePredicate);
	}
}
