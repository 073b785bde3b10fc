/*
 * Declares two connection options: the lazily read graph aliases a connection uses, and a flag,
 * false unless set, that asks for the aliases of a joined transaction to be read again.
 */
package com.selrobex.drasator.db;

import com.selrobex.common.base.Option;
import com.selrobex.drasator.query.LazyGraphAliases;

/**
 * The {@link ConnectionContext} options of the graph aliases of a connection.
 */
public final class GraphAliasesOptions {

	/**
	 * The graph aliases the connection uses
	 */
	public static final Option<LazyGraphAliases> GRAPH_ALIASES = Option.create("graph.aliases");

	/**
	 * Whether the graph aliases of the transaction the connection joins are read again
	 */
	public static final Option<Boolean> REFRESH_GRAPH_ALIASES = Option.create("graph.aliases.refresh", false);

	/**
	 * Private, so the class only holds its constants.
	 */
	private GraphAliasesOptions() {
	}
}
