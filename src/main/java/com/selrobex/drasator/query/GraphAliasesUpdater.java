package com.selrobex.drasator.query;

import com.drasator.stark.IRI;
import com.drasator.stark.Resource;

/**
 * Changes the graph aliases of a database.
 */
public interface GraphAliasesUpdater {

	/**
	 * Adds graphs to an alias.
	 */
	GraphAliasesUpdater add(IRI theAlias, Resource... theGraphs);

	/**
	 * Removes graphs from an alias; with no graph, removes the alias.
	 */
	GraphAliasesUpdater remove(IRI theAlias, Resource... theGraphs);

	/**
	 * Removes all the aliases.
	 */
	GraphAliasesUpdater removeAll();

	/**
	 * Applies the changes made through this updater.
	 */
	void finish();
}
