package com.selrobex.drasator.query;

import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;

import java.util.Set;

/**
 * The graph aliases of a database: IRIs that stand for a set of named graphs when used as the graph of a query.
 */
public interface GraphAliases {

	/**
	 * The alias of the system graphs of the database.
	 */
	IRI SYSTEM = Values.iri("tag:drasator:api:context:system");

	/**
	 * @return whether there is no alias
	 */
	boolean isEmpty();

	/**
	 * @return the aliases
	 */
	Set<IRI> aliases();

	/**
	 * @param theAlias a graph
	 * @return the graphs the alias stands for, or the graph itself if it is not an alias
	 */
	Set<Resource> graphs(Resource theAlias);

	/**
	 * @return the updater of the aliases
	 */
	GraphAliasesUpdater updater();
}
