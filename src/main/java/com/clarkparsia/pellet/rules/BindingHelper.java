package com.clarkparsia.pellet.rules;

import com.clarkparsia.pellet.api.term.entity.Variable;

import java.util.Collection;

/**
 * Binds some variables of a rule body, one candidate binding after the other, once the variables it needs are bound.
 */
public interface BindingHelper {

	/**
	 * The variables this helper binds.
	 */
	Collection<? extends Variable> getBindableVars(Collection<Variable> theBound);

	/**
	 * The variables that must be bound before this helper can bind its own.
	 */
	Collection<? extends Variable> getPrerequisiteVars(Collection<Variable> theBound);

	/**
	 * Starts over with the given values of the prerequisite variables.
	 */
	void rebind(VariableBinding theBinding);

	/**
	 * Moves to the next candidate binding; false when there is none left.
	 */
	boolean selectNextBinding();

	/**
	 * Writes the current candidate binding into the binding.
	 */
	void setCurrentBinding(VariableBinding theBinding);
}
