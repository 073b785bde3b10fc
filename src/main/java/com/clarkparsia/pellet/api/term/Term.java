/*
 * Root of the term hierarchy: visitors reach the right method through accept, and both predicates
 * answer false unless a subtype overrides them.
 */
package com.clarkparsia.pellet.api.term;

import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

/**
 * The term term of the OWL 2 structural model.
 */
public interface Term {

	/**
	 * Double dispatch to the visit method for this kind of term.
	 */
	<T> T accept(TermVisitor<? super T> theVisitor);

	/**
	 * Same dispatch, for visitors that return nothing.
	 */
	void accept(TermVisitorVoid theVisitor);

	/**
	 * Whether the term is a variable.
	 */
	default boolean isVariable() {
		return false;
	}

	/**
	 * Whether the term is a named entity (a class, property, individual or datatype with an IRI).
	 */
	default boolean isNamed() {
		return false;
	}
}
