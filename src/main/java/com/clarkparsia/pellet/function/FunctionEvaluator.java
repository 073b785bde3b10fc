/*
 * Contract shared by the function evaluators: getFunction names the function handled, eval returns
 * its value, and evalBool returns whether that value is true.
 */
package com.clarkparsia.pellet.function;

import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.function.Function;

/**
 * Evaluates one built-in function on arguments.
 */
public interface FunctionEvaluator {

	Function getFunction();

	/**
	 * The value of the function, or null when it has none for the arguments (wrong types, unbound variables).
	 */
	Entity eval(FunctionArgs theArgs);

	/**
	 * Whether the value of the function is true.
	 */
	boolean evalBool(FunctionArgs theArgs);
}
