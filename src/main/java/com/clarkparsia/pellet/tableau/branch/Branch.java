/*
 * Holds one nondeterministic choice point of the tableau. It records how many nodes existed when
 * the choice was made, and setNodeCount can change that count later.
 */
package com.clarkparsia.pellet.tableau.branch;

/**
 * A nondeterministic choice of a completion, with the number of nodes that existed when it was made.
 */
public class Branch {

	private int mNodeCount;

	public Branch(final int theNodeCount) {
		mNodeCount = theNodeCount;
	}

	public int getNodeCount() {
		return mNodeCount;
	}

	public void setNodeCount(final int theNodeCount) {
		mNodeCount = theNodeCount;
	}
}
