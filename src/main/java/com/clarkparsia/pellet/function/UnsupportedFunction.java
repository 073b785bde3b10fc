/*
 * A single shared, stateless evaluator for functions that have no implementation. It names no
 * function, yields no value and never tests true, so callers see null or false rather than an
 * exception.
 */
package com.clarkparsia.pellet.function;

import com.clarkparsia.pellet.api.term.entity.Entity;
import com.clarkparsia.pellet.api.term.function.Function;

/**
 * The evaluator of functions that are not registered: it has no value and is never true.
 */
public final class UnsupportedFunction implements FunctionEvaluator {

	public static final UnsupportedFunction INSTANCE = new UnsupportedFunction();

	private UnsupportedFunction() {
	}

	@Override
	public Function getFunction() {
		// Returns null rather than a Function, so this object does not tell which function was
		// asked for.
		return null;
	}

	@Override
	public Entity eval(final FunctionArgs theArgs) {
		return null;
	}

	@Override
	public boolean evalBool(final FunctionArgs theArgs) {
		return false;
	}
}
