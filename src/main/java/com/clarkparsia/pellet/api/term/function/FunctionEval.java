/*
 * A function applied to an ordered list of argument expressions, as produced by Function.eval;
 * getArgs keeps the arguments in order.
 */
package com.clarkparsia.pellet.api.term.function;

import com.clarkparsia.pellet.api.term.TermCollection;

import java.util.List;

/**
 * The function eval term of the OWL 2 structural model.
 */
public interface FunctionEval extends Expression, TermCollection<Expression> {

	Function getFunction();

	List<Expression> getArgs();
}
