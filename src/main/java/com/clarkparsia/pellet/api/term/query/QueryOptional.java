/*
 * Declares another query atom wrapping exactly one inner query atom.
 */
package com.clarkparsia.pellet.api.term.query;

/**
 * The query optional term of the OWL 2 structural model.
 */
public interface QueryOptional extends QueryAtom {

	QueryAtom getArg();
}
