/*
 * Builds a full-text search step by step: each setter returns a Searcher so calls chain, and
 * search runs with the settings gathered so far.
 */
package com.selrobex.drasator.api.search;

import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.Resource;

/**
 * Full-text search over the literals of a database.
 */
public interface Searcher {

	/**
	 * The text to search for
	 */
	Searcher query(String theQuery);

	/**
	 * Search only the given graphs
	 */
	Searcher in(Resource... theGraphs);

	/**
	 * Return only results whose score is at least the threshold
	 */
	Searcher threshold(double theThreshold);

	/**
	 * The largest number of results to return.
	 */
	Searcher limit(int theLimit);

	/**
	 * The number of leading results to skip; with limit it pages through results.
	 */
	Searcher offset(int theOffset);

	/**
	 * Whether to search by meaning with the configured semantic search service rather than by words
	 */
	Searcher semantic(boolean theSemantic);

	/**
	 * Run the search
	 */
	SearchResults search() throws DrasatorException;
}
