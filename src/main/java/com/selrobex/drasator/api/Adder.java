package com.selrobex.drasator.api;

import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import java.util.Collection;

/**
 * Adds data to the database through the transaction of a connection.
 */
public interface Adder {

	/**
	 * Add a statement
	 */
	Adder statement(Statement theStatement) throws DrasatorException;

	/**
	 * Add a triple, to each of the given graphs, or to the default graph if none is given
	 */
	Adder statement(Resource theSubject, IRI thePredicate, Value theObject, Resource... theContexts) throws DrasatorException;

	/**
	 * Add statements, to each of the given graphs, or to the graphs the statements name if none is given
	 */
	Adder graph(Collection<Statement> theGraph, Resource... theContexts) throws DrasatorException;

	/**
	 * Add the data read from streams or files
	 */
	IO io() throws DrasatorException;

	/**
	 * Finish adding and return the connection
	 */
	Connection done() throws DrasatorException;
}
