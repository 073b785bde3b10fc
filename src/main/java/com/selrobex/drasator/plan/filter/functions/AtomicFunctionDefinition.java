/*
 * Turns a call of a built-in function into an expression by copying a template function and giving
 * the copy the call's arguments; the name, the list of names and toString all come straight from
 * the template.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.List;
import java.util.function.Supplier;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * The definition of a built-in function: a call is a copy of the function with the arguments of the call.
 */
final class AtomicFunctionDefinition implements FunctionDefinition {

	private final Function mFunction;

	AtomicFunctionDefinition(final Function theFunction) {
		mFunction = theFunction;
	}

	@Override
	public Expression getExpression(final List<Expression> theArgs, final Supplier<Variable> theVarSupplier) {
		// The template itself never receives arguments, so every call gets its own instance and
		// two calls of the same function never share an argument list.
		final Function aFunc = mFunction.copy();
		// the arguments are set in a list the function may change
		aFunc.setArgs(Lists.newArrayList(theArgs));
		return aFunc;
	}

	@Override
	public String getName() {
		return mFunction.getName();
	}

	@Override
	public List<String> getNames() {
		return mFunction.getNames();
	}

	@Override
	public String toString() {
		return mFunction.getName();
	}
}
