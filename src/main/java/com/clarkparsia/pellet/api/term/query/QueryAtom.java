package com.clarkparsia.pellet.api.term.query;

import com.clarkparsia.pellet.api.term.Term;

/**
 * The query atom term of the OWL 2 structural model.
 */
public interface QueryAtom extends Term {
}
