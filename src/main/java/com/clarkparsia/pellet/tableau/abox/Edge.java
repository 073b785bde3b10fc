/*
 * One property value in the ABox graph; an edge registers itself with both of its end nodes when
 * it is constructed.
 */
package com.clarkparsia.pellet.tableau.abox;

import com.clarkparsia.pellet.tableau.rbox.Role;

/**
 * A property value in an ABox: an edge labelled with a role from an individual to an individual or a literal.
 */
public class Edge {

	private final IndNode mFrom;

	private final Role mRole;

	private final Node mTo;

	private final DependencySet mDepends;

	public Edge(final IndNode theFrom, final Role theRole, final Node theTo, final DependencySet theDepends) {
		mFrom = theFrom;
		mRole = theRole;
		mTo = theTo;
		mDepends = theDepends;
		// Registration in the constructor means an edge is listed on its nodes from the moment it
		// exists; there is no detach, so DefaultABox rebuilds its nodes to drop edges.
		theFrom.addOutEdge(this);
		theTo.addInEdge(this);
	}

	public IndNode getFrom() {
		return mFrom;
	}

	public Role getRole() {
		return mRole;
	}

	public Node getTo() {
		return mTo;
	}

	public DependencySet getDepends() {
		return mDepends;
	}

	@Override
	public String toString() {
		return mFrom + " " + mRole + " " + mTo;
	}
}
