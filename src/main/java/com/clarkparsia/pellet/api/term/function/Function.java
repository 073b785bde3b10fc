/*
 * A named function with a declared arity. Both eval overloads wrap the arguments into a
 * FunctionEval through TermFactory: one takes varargs and the other takes any iterable. The
 * argument count is passed through as given, and getArity is not consulted here.
 */
package com.clarkparsia.pellet.api.term.function;

import com.clarkparsia.pellet.api.term.NamedTerm;
import com.clarkparsia.pellet.api.term.TermFactory;

/**
 * The function term of the OWL 2 structural model.
 */
public interface Function extends NamedTerm {

	int getArity();

	/**
	 * The application of this function to the given arguments.
	 */
	default FunctionEval eval(final Expression... theArgs) {
		return TermFactory.functionEval(this, theArgs);
	}

	default FunctionEval eval(final Iterable<? extends Expression> theArgs) {
		return TermFactory.functionEval(this, theArgs);
	}
}
