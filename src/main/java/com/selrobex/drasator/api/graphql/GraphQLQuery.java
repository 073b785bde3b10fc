/*
 * Narrows the generic Query contract to GraphQL, with ExecutionResult as the result type. Each
 * chaining setter is redeclared so that it returns GraphQLQuery rather than Query, which lets
 * calls be chained without casts. The interface also adds a schema reader and a variables map.
 */
package com.selrobex.drasator.api.graphql;

import com.selrobex.drasator.api.Query;
import com.drasator.stark.Value;
import com.drasator.stark.query.Dataset;

import graphql.ExecutionResult;

import java.net.URI;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import shadow.com.google.common.google.common.collect.ImmutableMap;

/**
 * An extension of {@link Query} for GraphQL.
 */
public interface GraphQLQuery extends Query<ExecutionResult> {

	@Override
	GraphQLQuery dataset(Dataset theDataset);

	@Override
	GraphQLQuery reasoning(boolean theReasoning);

	@Override
	GraphQLQuery schema(String theSchema);

	/**
	 * Reader paired with schema(String); no default is given, so each implementation decides what
	 * it returns when no schema was set.
	 */
	String schema();

	@Override
	GraphQLQuery timeout(long theTimeout);

	default Map<String, Object> variables() {
		// By default returns an empty immutable map, so implementations without variables need not
		// override this, and callers cannot add entries to the returned map.
		return ImmutableMap.of();
	}

	/**
	 * This and the typed overloads that follow only narrow the return type, so a parameter call
	 * can be chained with other GraphQLQuery calls.
	 */
	@Override
	GraphQLQuery parameter(String theName, Value theValue);

	@Override
	GraphQLQuery parameter(String theName, int theValue);

	@Override
	GraphQLQuery parameter(String theName, long theValue);

	@Override
	GraphQLQuery parameter(String theName, float theValue);

	@Override
	GraphQLQuery parameter(String theName, double theValue);

	@Override
	GraphQLQuery parameter(String theName, short theValue);

	@Override
	GraphQLQuery parameter(String theName, boolean theValue);

	@Override
	GraphQLQuery parameter(String theName, byte theValue);

	@Override
	GraphQLQuery parameter(String theName, String theValue);

	@Override
	GraphQLQuery parameter(String theName, Date theValue);

	@Override
	GraphQLQuery parameter(String theName, GregorianCalendar theValue);

	@Override
	GraphQLQuery parameter(String theName, URI theValue);

	@Override
	GraphQLQuery parameter(String theName, Object theValue);
}
