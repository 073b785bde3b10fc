/*
 * A read-only Horn clause used throughout rewriting: the head, the ordered body atoms, the
 * variables, and a test for triviality.
 */
package com.clarkparsia.blackout;

import java.util.List;

/**
 * A Horn clause: a head atom implied by the conjunction of the body atoms.
 */
public interface Clause {

	Term getHead();

	/**
	 * The body atoms in order; may be empty.
	 */
	List<Term> getBody();

	/**
	 * The distinct variables of the clause, those of the head first, each in the order it first appears.
	 */
	List<Variable> getVariables();

	/**
	 * Whether the head is also one of the body atoms, so the clause holds trivially.
	 */
	boolean isTautology();
}
