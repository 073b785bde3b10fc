/*
 * Static helpers that pull variables out of terms through the term collector, or test a single
 * term.
 */
package com.clarkparsia.pellet.rules;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.Variable;
import com.clarkparsia.pellet.util.terms.TermCollector;

import java.util.Set;

/**
 * Finds the variables of rule atoms and expressions.
 */
public final class VariableUtils {

	private VariableUtils() {
	}

	/**
	 * The distinct variables of the term, in the order they first appear.
	 */
	public static Set<Variable> getVars(final Term theTerm) {
		return TermCollector.collect(theTerm, Variable.class);
	}

	public static boolean isVariable(final Term theTerm) {
		// This is an instanceof check, so it returns false for null.
		return theTerm instanceof Variable;
	}
}
