/*
 * Declares a query atom that wraps exactly one inner query atom.
 */
package com.clarkparsia.pellet.api.term.query;

/**
 * The query not term of the OWL 2 structural model.
 */
public interface QueryNot extends QueryAtom {

	QueryAtom getArg();
}
