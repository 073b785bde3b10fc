/*
 * Iterates the solutions of a SELECT query as Bindings. project and projectAs pull out the values
 * of one variable, the latter typed as the requested class.
 */
package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.Variable;

import java.util.Set;

/**
 * The solutions of a SELECT query, as bindings of the selected variables.
 */
public interface ResultSet extends Iterable<Binding> {

	Set<Variable> getSelectVariables();

	/**
	 * The values of one variable, solution by solution.
	 */
	Iterable<? extends Term> project(Variable theVar);

	<T> Iterable<T> projectAs(Variable theVar, Class<T> theReturn);
}
