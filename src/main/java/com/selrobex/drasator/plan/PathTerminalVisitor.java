/*
 * Visitor that returns a value for each terminal kind; every default returns null, so a visitor
 * overrides only the kinds it handles.
 */
package com.selrobex.drasator.plan;

/**
 * Visitor over the kinds of {@link PathTerminal}. Each visit gives null unless overridden.
 *
 * @param <T> the result of the visit
 */
public interface PathTerminalVisitor<T> {

	default T visit(final VariablePathTerminal theTerminal) {
		return null;
	}

	default T visit(final ConstantPathTerminal theTerminal) {
		return null;
	}

	default T visit(final PatternPathTerminal theTerminal) {
		return null;
	}
}
