package com.selrobex.drasator.query;

import com.selrobex.common.rdf.query.PathQueryResult;
import com.drasator.stark.query.BooleanQueryResult;
import com.drasator.stark.query.GraphQueryResult;
import com.drasator.stark.query.MalformedQuery;
import com.drasator.stark.query.SelectQueryResult;

/**
 * <p>A factory for creating Queries from query strings</p>
 */

public interface QueryFactory {


	/**
	 * <p>Creates a new {@link Query} and returns a reference to it. The query is associated with the
	 * given ID. The query can be a read or an update query.
	 * </p>
	 * <p/>
	 * <p>The query is associated with the query string {@code theQuery} and will use {@code baseUri} to resolve any
	 * relative URIs referenced in the query string.
	 * <p/>
	 * <p>An exception will be thrown by this method if the query is malformed.</p>
	 *
	 * @param theID    the identifier to use for this query
	 * @param theQuery the query string
	 * @param baseUri  the BaseURI to use when resolving identifiers
	 * @param <T>      the type of the query's result
	 * @return the query reference
	 * @throws MalformedQuery if the query is malformed
	 */
	<T> Query<T> createQuery(final String theID, final String theQuery, final String baseUri)
		throws MalformedQuery;


	/**
	 * The typed methods below each build one kind of query from text that must be of that kind.
	 */
	ReadQuery<SelectQueryResult> select(final String theID, final String theQuery, final String baseUri)
		throws MalformedQuery;

	ReadQuery<SelectQueryResult> plan(final String theID, final String theQuery, final String baseUri)
		throws MalformedQuery;

	ReadQuery<GraphQueryResult> graph(final String theID, final String theQuery, final String baseUri)
		throws MalformedQuery;

	/**
	 * Create a new path query, returning a {@link PathQueryResult} when the query is run
	 */
	ReadQuery<PathQueryResult> paths(final String theID, final String theQuery, final String baseUri)
		throws MalformedQuery;

	ReadQuery<BooleanQueryResult> ask(final String theID, final String theQuery, final String baseUri)
		throws MalformedQuery;

	/**
	 * Builds an update query; no result value is produced.
	 */
	UpdateQuery update(final String theID, final String theQuery, final String baseUri)
		throws MalformedQuery;


	/**
	 * <p>Create a new {@link Query} with the given query string.</p>
	 *
	 * @param theQuery the query string
	 * @param theBase  the base URI
	 * @param <T>      the type of the query's result
	 * @return the query
	 */

	default <T> Query<T> createQuery(final String theQuery, final String theBase)
		throws MalformedQuery {

		// Uses an empty string as the query ID.
		return createQuery("", theQuery, theBase);
	}

	default ReadQuery<SelectQueryResult> select(final String theQuery)
		throws MalformedQuery {

		// The only overload with a fixed base URI; every other short overload requires the caller
		// to supply one.
		return select("", theQuery, "http://api.drasator.com/");
	}

	default ReadQuery<SelectQueryResult> select(final String theQuery, final String baseUri)
		throws MalformedQuery {

		// The short overloads below differ from the full methods only by passing an empty ID.
		return select("", theQuery, baseUri);
	}

	default ReadQuery<SelectQueryResult> plan(final String theQuery, final String baseUri)
		throws MalformedQuery {

		return plan("", theQuery, baseUri);
	}

	default ReadQuery<GraphQueryResult> graph(final String theQuery, final String baseUri)
		throws MalformedQuery {

		return graph("", theQuery, baseUri);
	}

	default ReadQuery<PathQueryResult> paths(final String theQuery, final String baseUri)
		throws MalformedQuery {

		return paths("", theQuery, baseUri);
	}

	default ReadQuery<BooleanQueryResult> ask(final String theQuery, final String baseUri)
		throws MalformedQuery {

		return ask("", theQuery, baseUri);
	}

	default UpdateQuery update(final String theQuery, final String baseUri)
		throws MalformedQuery {

		return update("", theQuery, baseUri);
	}

}
