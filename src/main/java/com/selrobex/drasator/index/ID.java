/*
 * Keeps the reserved graph ids as one-element arrays, so each can be passed wherever an array of
 * context ids is taken. isWildcard tells the group and unknown ids apart from a single real graph.
 */
package com.selrobex.drasator.index;

/**
 * Reserved dictionary ids for contexts. -1 is the default graph (no context), -2 stands for all graphs, 0 for all named
 * graphs, and -3 for an id that is not known (not resolved or not in the dictionary).
 */
public final class ID {

	public static final long[] ALL_GRAPHS = { -2L };

	public static final long[] ALL_NAMED_GRAPHS = { 0L };

	public static final long[] NO_CONTEXT_GRAPHS = { -1L };

	public static final long[] NO_GRAPHS = {};

	private ID() {
	}

	/**
	 * @return whether the id stands for more than one graph, or is not a real id at all
	 */
	public static boolean isWildcard(final long theId) {
		// True for 0 and for every id below -1. So -2 and -3 are wildcards, while -1 and the
		// positive ids are not.
		return theId == 0L || theId < -1L;
	}

	/**
	 * @return whether the graphs are a single wildcard
	 */
	public static boolean isWildcard(final long[] theIds) {
		// An empty array is not a wildcard, and neither is a wildcard inside a longer array.
		return theIds.length == 1 && isWildcard(theIds[0]);
	}
}
