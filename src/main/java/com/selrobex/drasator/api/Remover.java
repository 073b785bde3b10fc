package com.selrobex.drasator.api;

import com.selrobex.drasator.DrasatorException;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;

import java.util.Collection;

/**
 * Removes data from the database through the transaction of a connection.
 */
public interface Remover {

	/**
	 * Remove a statement
	 */
	Remover statement(Statement theStatement) throws DrasatorException;

	/**
	 * Remove a triple, from each of the given graphs, or from the default graph if none is given
	 */
	Remover statement(Resource theSubject, IRI thePredicate, Value theObject, Resource... theContexts) throws DrasatorException;

	/**
	 * Remove the statements matching a pattern, in the given graphs or in any graph if none is given; null positions
	 * match anything
	 */
	Remover statements(Resource theSubject, IRI thePredicate, Value theObject, Resource... theContexts) throws DrasatorException;

	/**
	 * Remove statements, from each of the given graphs, or from the graphs the statements name if none is given
	 */
	Remover graph(Collection<Statement> theGraph, Resource... theContexts) throws DrasatorException;

	/**
	 * Remove every statement of a graph; null stands for the default graph
	 */
	Remover context(Resource theContext) throws DrasatorException;

	/**
	 * Remove every statement of the database
	 */
	Remover all() throws DrasatorException;

	/**
	 * Remove the data read from streams or files
	 */
	IO io() throws DrasatorException;

	/**
	 * Finish removing and return the connection
	 */
	Connection done() throws DrasatorException;
}
