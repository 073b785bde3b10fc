/*
 * An abstract ABox node that collects the edges ending in it, in the order they were added.
 * Subclasses say whether the node is a literal and supply its term, which toString prints.
 */
package com.clarkparsia.pellet.tableau.abox;

import com.clarkparsia.pellet.api.term.Term;

import java.util.List;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * A node of an ABox: an individual or a literal, with the edges that end in it.
 */
public abstract class Node {

	private final List<Edge> mInEdges = Lists.newArrayList();

	/**
	 * The individual or literal of the node.
	 */
	public abstract Term getTerm();

	public abstract boolean isLiteral();

	/**
	 * Every node that is not a literal counts as an individual.
	 */
	public boolean isIndividual() {
		return !isLiteral();
	}

	public EdgeList getInEdges() {
		return new EdgeList(mInEdges);
	}

	/**
	 * Package-private, so only code in the abox package records incoming edges on a node.
	 */
	void addInEdge(final Edge theEdge) {
		mInEdges.add(theEdge);
	}

	@Override
	public String toString() {
		return String.valueOf(getTerm());
	}
}
