/*
 * Path terminal that fixes its variable to a constant. Visitors dispatch to their
 * ConstantPathTerminal overload, and two terminals are equal only with the same exact class,
 * variable and constant.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.plan.filter.expr.Constant;

import java.util.Objects;

/**
 * A path start or end that is a constant, bound to the terminal variable (a variable terminal whose
 * variable is fixed to the constant).
 */
public class ConstantPathTerminal extends VariablePathTerminal {

	private final Constant mConstant;

	public ConstantPathTerminal(final int theVar, final Constant theConstant) {
		super(theVar);
		mConstant = theConstant;
	}

	public Constant getConstant() {
		return mConstant;
	}

	@Override
	public <T> T accept(final PathTerminalVisitor<T> theVisitor) {
		return theVisitor.visit(this);
	}

	@Override
	public String toString() {
		// Prints only the constant, not the variable.
		return String.valueOf(mConstant);
	}

	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}
		// getClass is used rather than instanceof, so a plain variable or pattern terminal with
		// the same variable is never equal to this one.
		if (theObj == null || getClass() != theObj.getClass()) {
			return false;
		}
		final ConstantPathTerminal aThat = (ConstantPathTerminal) theObj;
		return mVar == aThat.mVar && Objects.equals(mConstant, aThat.mConstant);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mVar, mConstant);
	}
}
