/*
 * Names the special graph identifiers of a database as constants backed by Values, with tests on
 * them. Single contexts are matched with equals against the wildcard IRIs, and the collection
 * helpers build on those tests. nullToDefault and defaultToNull convert between null and DEFAULT.
 */
package com.selrobex.drasator;

import java.util.Collection;

import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;

/**
 * The special contexts that name a graph or a set of graphs of a database: the default graph and the wildcards for
 * all graphs, the local graphs, the named graphs and the virtual graphs.
 */
public final class Contexts {

	private Contexts() { throw new AssertionError(); }

	/**
	 * The default graph
	 */
	public static final IRI DEFAULT = Values.DEFAULT_GRAPH;

	/**
	 * All graphs, local and virtual
	 */
	public static final IRI ALL = Values.ALL_GRAPHS;

	/**
	 * The default graph and every named graph of the database
	 */
	public static final IRI LOCAL = Values.LOCAL_GRAPHS;

	/**
	 * Every named graph of the database
	 */
	public static final IRI NAMED = Values.NAMED_GRAPHS;

	/**
	 * Every virtual graph
	 */
	public static final IRI VIRTUAL = Values.VIRTUAL_GRAPHS;

	/**
	 * Whether the context is the default graph, which null also stands for (the operators pass the default graph as
	 * null, see {@link #defaultToNull})
	 */
	public static boolean isDefault(final Resource theContext) {
		// Left to Values, so that null and DEFAULT both count. The wildcard tests below use equals
		// on a constant, so null never counts as a wildcard.
		return Values.isDefaultGraph(theContext);
	}

	public static boolean isAll(final Resource theContext) {
		return ALL.equals(theContext);
	}

	public static boolean isLocal(final Resource theContext) {
		return LOCAL.equals(theContext);
	}

	public static boolean isNamed(final Resource theContext) {
		return NAMED.equals(theContext);
	}

	public static boolean isVirtualWildcard(final Resource theContext) {
		return VIRTUAL.equals(theContext);
	}

	public static boolean isAllOrLocal(final Resource theContext) {
		// NAMED alone does not count, since it leaves out the default graph.
		return isAll(theContext) || isLocal(theContext);
	}

	/**
	 * Whether one of the contexts covers all the local graphs
	 */
	public static boolean isAllOrLocal(final Collection<? extends Resource> theContexts) {
		// An empty collection gives false.
		return theContexts.stream().anyMatch(Contexts::isAllOrLocal);
	}

	/**
	 * Whether the context stands for a set of graphs rather than one graph
	 */
	public static boolean isWildcard(final Resource theContext) {
		// DEFAULT is not a wildcard, because it names one graph.
		return isAll(theContext) || isLocal(theContext) || isNamed(theContext) || isVirtualWildcard(theContext);
	}

	public static boolean isDefaultGraphOrWildcard(final Resource theContext) {
		// True for null as well, through isDefault.
		return isDefault(theContext) || isWildcard(theContext);
	}

	/**
	 * Whether the context is a virtual graph or the wildcard of all virtual graphs
	 */
	public static boolean isVirtualOrVirtualWildcard(final Resource theContext) {
		// Unlike the tests above, this one is decided by Values, so single virtual graphs pass
		// too.
		return Values.isVirtual(theContext);
	}

	/**
	 * Whether the contexts name exactly one graph
	 */
	public static boolean isSingleton(final Collection<? extends Resource> theContexts) {
		// [NAMED] is not a singleton, and neither is an empty list or a two-element list;
		// [DEFAULT] is.
		return theContexts.size() == 1 && !isWildcard(theContexts.iterator().next());
	}

	public static Resource nullToDefault(final Resource theContext) {
		return theContext == null ? DEFAULT : theContext;
	}

	public static Resource defaultToNull(final Resource theContext) {
		// defaultToNull(nullToDefault(null)) is null again, and a named graph passes through both
		// unchanged.
		return isDefault(theContext) ? null : theContext;
	}
}
