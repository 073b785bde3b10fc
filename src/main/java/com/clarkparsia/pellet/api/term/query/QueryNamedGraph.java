/*
 * Declares a query atom wrapping one inner atom together with a graph term.
 */
package com.clarkparsia.pellet.api.term.query;

import com.clarkparsia.pellet.api.term.Term;

/**
 * The query named graph term of the OWL 2 structural model.
 */
public interface QueryNamedGraph extends QueryAtom {

	Term getGraph();

	QueryAtom getArg();
}
