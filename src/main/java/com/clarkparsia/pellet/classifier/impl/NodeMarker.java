/*
 * Caches the answers of a search over hierarchy nodes as boolean marks, and can spread one mark to
 * every node above or below. The marks last until clearMarks.
 */
package com.clarkparsia.pellet.classifier.impl;

import com.clarkparsia.pellet.hierarchy.Direction;
import com.clarkparsia.pellet.hierarchy.HierarchyNode;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Marks hierarchy nodes with a boolean result, caching the answers of a search. A mark can be spread to all the
 * nodes above or below.
 */
public class NodeMarker<T> {

	/**
	 * Keyed by identity, so two node objects that are equal but distinct get separate marks.
	 */
	private final Map<HierarchyNode<T>, Boolean> mMarks = new IdentityHashMap<>();

	/**
	 * Marks the node, and the nodes in the direction, with the value. Nodes already marked keep their mark and stop
	 * the spreading.
	 *
	 * @return whether the node was not marked before
	 */
	public boolean mark(final HierarchyNode<T> theNode, final Boolean theValue, final Direction theDirection) {
		// An already marked node keeps its value and ends the spread along this path; nodes beyond
		// it can still be marked through other paths.
		if (mMarks.containsKey(theNode)) {
			return false;
		}
		mMarks.put(theNode, theValue);

		// Any direction other than UP or DOWN marks only the node itself; recursion depth grows
		// with the height of the hierarchy.
		if (theDirection == Direction.UP) {
			for (HierarchyNode<T> aSuper : theNode.getSupers()) {
				mark(aSuper, theValue, theDirection);
			}
		}
		else if (theDirection == Direction.DOWN) {
			for (HierarchyNode<T> aSub : theNode.getSubs()) {
				mark(aSub, theValue, theDirection);
			}
		}
		return true;
	}

	public boolean isMarked(final HierarchyNode<T> theNode) {
		return mMarks.containsKey(theNode);
	}

	/**
	 * The mark of the node, or null.
	 */
	public Boolean getMark(final HierarchyNode<T> theNode) {
		return mMarks.get(theNode);
	}

	public void clearMarks() {
		mMarks.clear();
	}
}
