/*
 * Node of one individual in the ABox graph, holding the out edges that the Edge constructor
 * registers and the told same and different individuals that DefaultABox links pairwise.
 * Individuals are never merged here, so every node is its own representative and every merge
 * dependency is INDEPENDENT. Sameness therefore comes only from identity or from a direct told
 * link.
 */
package com.clarkparsia.pellet.tableau.abox;

import com.clarkparsia.pellet.api.term.entity.Individual;

import java.util.List;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * The node of an individual, with the edges that start from it.
 */
public class IndNode extends Node {

	private final Individual mName;

	private final DependencySet mDepends;

	private final List<Edge> mOutEdges = Lists.newArrayList();

	/**
	 * Told same individuals, filled in both directions by DefaultABox; the links are direct, not
	 * transitive.
	 */
	private final Set<IndNode> mSames = Sets.newHashSet();

	private final Set<IndNode> mDifferents = Sets.newHashSet();

	public IndNode(final Individual theName, final DependencySet theDepends) {
		mName = theName;
		mDepends = theDepends;
	}

	public Individual getName() {
		return mName;
	}

	@Override
	public Individual getTerm() {
		return mName;
	}

	@Override
	public boolean isLiteral() {
		return false;
	}

	public DependencySet getDepends() {
		return mDepends;
	}

	/**
	 * The representative of the individuals merged with this one; individuals are not merged here, so the node
	 * itself.
	 */
	public IndNode getSame() {
		return this;
	}

	public boolean isMerged() {
		// Always false here, because getSame returns this.
		return getSame() != this;
	}

	/**
	 * What the merge with the representative depends on.
	 */
	public DependencySet getMergeDependency(final boolean theAll) {
		return DependencySet.INDEPENDENT;
	}

	/**
	 * Whether the individuals are known to be the same: the same node, or told to be the same.
	 */
	public boolean isSame(final IndNode theNode) {
		// Identity or a direct told link only: with a = b and b = c told, a is not found to be the
		// same as c.
		return getSame() == theNode.getSame() || mSames.contains(theNode);
	}

	/**
	 * Whether the individuals are told to be different.
	 */
	public boolean isDifferent(final IndNode theNode) {
		return mDifferents.contains(theNode);
	}

	void addSame(final IndNode theNode) {
		mSames.add(theNode);
	}

	void addDifferent(final IndNode theNode) {
		mDifferents.add(theNode);
	}

	public EdgeList getOutEdges() {
		// A new wrapper on every call over the live list: cheap to make, but not a snapshot.
		return new EdgeList(mOutEdges);
	}

	void addOutEdge(final Edge theEdge) {
		mOutEdges.add(theEdge);
	}
}
