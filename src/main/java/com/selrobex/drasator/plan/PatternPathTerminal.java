/*
 * Path terminal whose variable takes its values from the solutions of a pattern node. Visitors
 * dispatch to their PatternPathTerminal overload, and equality needs the same class, the same
 * variable and an equal pattern.
 */
package com.selrobex.drasator.plan;

import java.util.Objects;

/**
 * A path start or end given by a graph pattern (a variable terminal whose variable is restricted): the values its
 * terminal variable takes in the solutions of the
 * pattern.
 */
public class PatternPathTerminal extends VariablePathTerminal {

	private final PlanNode mPattern;

	public PatternPathTerminal(final int theVar, final PlanNode thePattern) {
		super(theVar);
		mPattern = thePattern;
	}

	/**
	 * @return the pattern, which binds the terminal variable
	 */
	public PlanNode getPattern() {
		return mPattern;
	}

	@Override
	public <T> T accept(final PathTerminalVisitor<T> theVisitor) {
		return theVisitor.visit(this);
	}

	@Override
	public String toString() {
		// Prints the pattern through PlanUtil, not the variable.
		return PlanUtil.toString(mPattern);
	}

	@Override
	public boolean equals(final Object theObj) {
		if (this == theObj) {
			return true;
		}
		if (theObj == null || getClass() != theObj.getClass()) {
			return false;
		}
		final PatternPathTerminal aThat = (PatternPathTerminal) theObj;
		// Pattern equality relies on the plan node's equals, and Objects.equals also treats two
		// null patterns as equal.
		return mVar == aThat.mVar && Objects.equals(mPattern, aThat.mPattern);
	}

	@Override
	public int hashCode() {
		return Objects.hash(mVar, mPattern);
	}
}
