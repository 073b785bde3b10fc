/*
 * Stands for a query variable in filter expressions by its integer id alone. It has no value or
 * index of its own, so evaluate, longValue and readValue each hand the id to the solution or
 * cursor they are given and return what comes back. Equality and hashing use only the id, so a
 * copy() equals its original and two variables with the same id work as the same map key. toString
 * puts a question mark before the id, e.g. id 3 prints ?3.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;

import java.util.Collections;
import java.util.List;

/**
 * A variable of a query, named by its integer id in the query's variable table.
 */
public final class Variable implements QueryTerm {

	/**
	 * The id of the variable.
	 */
	private final int mName;

	public Variable(final int theName) {
		mName = theName;
	}

	@Override
	public int getName() {
		return mName;
	}

	@Override
	public boolean isConstant() {
		return false;
	}

	@Override
	public boolean isVariable() {
		return true;
	}

	/**
	 * A variable has no value of its own.
	 */
	@Override
	public ValueOrError getValue() {
		// Always Error here, whatever the id; a bound value is reached only through evaluate with
		// a solution.
		return ValueOrError.Error;
	}

	@Override
	public long getIndex() {
		return NO_INDEX;
	}

	@Override
	public void accept(final ExpressionVisitor theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public ValueOrError evaluate(final ValueSolution theSolution) {
		return theSolution.get(mName);
	}

	@Override
	public long longValue(final ValueSolution theSolution) {
		return theSolution.getIndex(mName);
	}

	@Override
	public void readValue(final Solution.VariableCursor theCursor, final Solution theSolution) {
		theCursor.name = mName;
		// The cursor may come from an earlier read, so any value it still holds is cleared and
		// only the name is set before readVariable receives it.
		theCursor.value = null;
		theSolution.readVariable(theCursor);
	}

	@Override
	public List<Expression> getArgs() {
		return Collections.emptyList();
	}

	@Override
	public void setArgs(final List<Expression> theArgs) {
		// a variable has no arguments
	}

	@Override
	public void replaceArg(final Expression theOldChild, final Expression theNewChild) {
		// a variable has no arguments
	}

	@Override
	public Variable copy() {
		return new Variable(mName);
	}

	@Override
	public boolean equals(final Object theObj) {
		return theObj == this || (theObj instanceof Variable && ((Variable) theObj).mName == mName);
	}

	@Override
	public int hashCode() {
		return Integer.hashCode(mName);
	}

	@Override
	public String toString() {
		return "?" + mName;
	}
}
