/*
 * Adapts a boolean test to FunctionEvaluator. eval maps evalBool to the TRUE or FALSE literal, and
 * evalBool turns a cast, index or null failure while reading arguments into false.
 */
package com.clarkparsia.pellet.function;

import com.clarkparsia.pellet.api.term.builtins.Literals;
import com.clarkparsia.pellet.api.term.entity.Entity;

/**
 * A function whose value is true or false. An argument of the wrong kind makes it false.
 */
public abstract class BooleanFunction implements FunctionEvaluator {

	protected abstract boolean internalEval(FunctionArgs theArgs);

	@Override
	public Entity eval(final FunctionArgs theArgs) {
		return evalBool(theArgs) ? Literals.TRUE : Literals.FALSE;
	}

	@Override
	public boolean evalBool(final FunctionArgs theArgs) {
		try {
			return internalEval(theArgs);
		}
		catch (ClassCastException | IndexOutOfBoundsException | NullPointerException e) {
			return false;
		}
	}
}
