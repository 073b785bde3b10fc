/*
 * Read-only wrapper over a node's edge list; it is a view rather than a copy, so edges added to
 * the node later also show up in it.
 */
package com.clarkparsia.pellet.tableau.abox;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The edges into or out of a node.
 */
public class EdgeList implements Iterable<Edge> {

	private final List<Edge> mEdges;

	public EdgeList(final List<Edge> theEdges) {
		mEdges = Collections.unmodifiableList(theEdges);
	}

	public int size() {
		return mEdges.size();
	}

	public boolean isEmpty() {
		return mEdges.isEmpty();
	}

	@Override
	public Iterator<Edge> iterator() {
		return mEdges.iterator();
	}
}
