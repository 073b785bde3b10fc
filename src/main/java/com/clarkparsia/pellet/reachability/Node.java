/*
 * A directed graph node that keeps its inputs and outputs in step. It also counts how many inputs
 * have reached it during a traversal.
 */
package com.clarkparsia.pellet.reachability;

import java.util.Set;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * A node of a reachability graph, with edges to its outputs. A node is activated once all of its inputs have reached
 * it.
 */
public class Node {

	private final Set<Node> mInputs = Sets.newLinkedHashSet();

	private final Set<Node> mOutputs = Sets.newLinkedHashSet();

	private int mActivatedInputs = 0;

	public Set<Node> getInputs() {
		return mInputs;
	}

	public Set<Node> getOutputs() {
		return mOutputs;
	}

	/**
	 * Both sides change together, and only when the edge is new, so an edge added twice leaves one
	 * input entry. removeOutput mirrors this.
	 */
	public void addOutput(final Node theOutput) {
		if (mOutputs.add(theOutput)) {
			theOutput.mInputs.add(this);
		}
	}

	public void removeOutput(final Node theOutput) {
		if (mOutputs.remove(theOutput)) {
			theOutput.mInputs.remove(this);
		}
	}

	/**
	 * Records that one more input reached the node: true exactly when it was the last of them, so a traversal from
	 * the start node handles the node once, after all of its inputs.
	 */
	public boolean inputActivated() {
		mActivatedInputs++;
		// The counter only grows, so reset() must run before each traversal. A node with no inputs
		// never returns true here, and calls beyond the input count keep returning false.
		return mActivatedInputs == mInputs.size();
	}

	/**
	 * Forgets the activations, for a new traversal.
	 */
	public void reset() {
		mActivatedInputs = 0;
	}
}
