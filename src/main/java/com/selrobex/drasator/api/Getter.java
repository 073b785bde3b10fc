/*
 * Builds a statement pattern position by position through chained setters, then reads the matches
 * with statements or asks with ask whether there are any.
 */
package com.selrobex.drasator.api;

import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import java.util.stream.Stream;

/**
 * Reads the statements of the database that match a pattern. Positions left unset match anything.
 */
public interface Getter {

	/**
	 * Restrict the subject of the matching statements.
	 */
	Getter subject(Resource theSubject);

	/**
	 * Restrict the predicate.
	 */
	Getter predicate(IRI thePredicate);

	/**
	 * Restrict the object of the matching statements.
	 */
	Getter object(Value theObject);

	/**
	 * Restrict the statements to a graph; {@link com.drasator.stark.Values#DEFAULT_GRAPH} for the default graph
	 */
	Getter context(Resource theContext);

	/**
	 * The matching statements; the stream must be closed
	 */
	Stream<Statement> statements() throws DrasatorException;

	/**
	 * Whether any statement matches
	 */
	boolean ask() throws DrasatorException;
}
