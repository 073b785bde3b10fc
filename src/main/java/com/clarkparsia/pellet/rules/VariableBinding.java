/*
 * A mutable map from rule variables to their current terms. The typed setters pair individual
 * variables with individuals and literal variables with literals. As a Function, it can be handed
 * to code that maps variables to terms.
 */
package com.clarkparsia.pellet.rules;

import com.clarkparsia.pellet.api.term.Term;
import com.clarkparsia.pellet.api.term.entity.Individual;
import com.clarkparsia.pellet.api.term.entity.IndividualVariable;
import com.clarkparsia.pellet.api.term.entity.LiteralValue;
import com.clarkparsia.pellet.api.term.entity.LiteralVariable;
import com.clarkparsia.pellet.api.term.entity.Variable;

import java.util.Map;

import shadow.com.google.common.google.common.base.Function;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * The values of the variables of a rule while its body is matched: individuals for individual variables, literals
 * for literal variables.
 */
public class VariableBinding implements Function<Variable, Term> {

	/**
	 * Keys rely on Variable equality, and setting a variable again replaces its value.
	 */
	private final Map<Variable, Term> mValues = Maps.newHashMap();

	public void set(final IndividualVariable theVar, final Individual theValue) {
		mValues.put(theVar, theValue);
	}

	public void set(final LiteralVariable theVar, final LiteralValue theValue) {
		mValues.put(theVar, theValue);
	}

	/**
	 * The value of the variable, or null when it is not bound.
	 */
	@Override
	public Term apply(final Variable theVar) {
		return mValues.get(theVar);
	}

	public boolean isBound(final Variable theVar) {
		// Checks for the key rather than a non-null value, so a variable set to null counts as
		// bound while apply returns null.
		return mValues.containsKey(theVar);
	}

	@Override
	public String toString() {
		return mValues.toString();
	}
}
