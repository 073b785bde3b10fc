/*
 * Describes a resource with one CONSTRUCT query supplied by a subclass, in which one named
 * variable is bound to the described value before execution. Equality and hashing depend only on
 * the runtime class, not on the query text.
 */
package com.selrobex.drasator.plan.describe;

import com.selrobex.drasator.query.QueryFactory;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.query.Dataset;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.GraphQueryResult;

import java.util.stream.Stream;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Iterables;

/**
 * <p>Base describe strategy that uses a single query to calculate all the triples included in the resulting description.</p>
 */
public abstract class SingleQueryDescribeStrategy implements DescribeStrategy {
	private final String mConstructQuery;
	/**
	 * Name of the query variable to bind, given without '?'; for example "s" in the default
	 * strategy.
	 */
	private final String mDescribeVar;

	public SingleQueryDescribeStrategy(String theConstructQuery, String theDescribeVar) {
		mConstructQuery = theConstructQuery;
		mDescribeVar = theDescribeVar;
	}

	@Override
	public Stream<Statement> describe(QueryFactory theFactory, Dataset theDataset, Resource theValue) {
		Preconditions.checkArgument(theValue != null, "The described value should not be null");

		// Default graphs are turned into named graphs so that a query matching inside 'graph ?g'
		// also sees their statements.
		final Dataset aDataset = Datasets.builder().namedGraphs(Iterables.concat(theDataset.defaultGraphs(), theDataset.namedGraphs())).build();

		final GraphQueryResult aResult = theFactory.graph(mConstructQuery, "tag:drasator:api:").dataset(aDataset).parameter(mDescribeVar, theValue).execute();

		// The returned stream reads from the open query result as it is consumed.
		return aResult.stream();
	}

	@Override
	public int hashCode() {
		// Matches equals: two instances of the same subclass are equal and share a hash code, even
		// if built with different queries.
		return getClass().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass().equals(getClass());
	}

	@Override
	public String toString() {
		return "Describe(" + getName() + ")";
	}
}
