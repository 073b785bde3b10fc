/*
 * Holds the two constant IRIs used to store alias definitions as statements; the class only
 * carries constants and has no instances.
 */
package com.selrobex.drasator.query;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The vocabulary of the graph aliases as stored in a database: statements {@code alias GA_PREDICATE graph} in the
 * graph {@code GA_GRAPH}.
 */
public final class GraphAliasesVocabulary {

	/**
	 * The graph holding the alias definitions.
	 */
	public static final IRI GA_GRAPH = Values.iri("tag:drasator:api:graph:aliases");

	/**
	 * The predicate linking an alias to a graph it stands for.
	 */
	public static final IRI GA_PREDICATE = Values.iri("tag:drasator:api:graph:alias");

	/**
	 * Throws even when reached through reflection, so creating an instance always fails.
	 */
	private GraphAliasesVocabulary() {
		throw new AssertionError();
	}
}
