package com.clarkparsia.pellet.api.term.function;

import com.clarkparsia.pellet.api.term.Term;

/**
 * The expression term of the OWL 2 structural model.
 */
public interface Expression extends Term {
}
