/*
 * Gives a constant term its expression behaviour. Evaluation ignores the solution and returns the
 * stored value, and readValue fills a cursor with the stored id and value. The argument methods
 * make it a leaf whose setArgs and replaceArg do nothing.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.drasator.stark.Literal;
import com.drasator.stark.Resource;

import java.util.Collections;
import java.util.List;

/**
 * A constant term of a query: a value, with its dictionary id when it is known.
 */
public interface Constant extends QueryTerm {

	@Override
	default boolean isConstant() {
		return true;
	}

	@Override
	default boolean isVariable() {
		return false;
	}

	@Override
	default int getName() {
		return NO_NAME;
	}

	/**
	 * @return whether the value of this constant is a resource (IRI, bnode or statement)
	 */
	default boolean isResource() {
		ValueOrError aValue = getValue();
		// A null value or an error counts as neither a resource nor a literal, so both tests can
		// be false for the same constant.
		return aValue != null && !aValue.isError() && aValue.value() instanceof Resource;
	}

	/**
	 * @return whether the value of this constant is a literal
	 */
	default boolean isLiteral() {
		ValueOrError aValue = getValue();
		return aValue != null && !aValue.isError() && aValue.value() instanceof Literal;
	}

	@Override
	default ValueOrError evaluate(ValueSolution theSolution) {
		return getValue();
	}

	@Override
	default void readValue(Solution.VariableCursor theCursor, Solution theSolution) {
		// The id is copied even when the value is an error; only the cursor's value is set to null
		// in that case.
		theCursor.valueID = getIndex();
		ValueOrError aValue = getValue();
		theCursor.value = aValue == null || aValue.isError() ? null : aValue.value();
	}

	@Override
	default List<Expression> getArgs() {
		return Collections.emptyList();
	}

	@Override
	default void setArgs(List<Expression> theArgs) {
		// a constant has no arguments
	}

	@Override
	default void replaceArg(Expression theOldChild, Expression theNewChild) {
		// a constant has no arguments
	}

	@Override
	Constant copy();
}
