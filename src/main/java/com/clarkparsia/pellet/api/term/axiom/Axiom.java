package com.clarkparsia.pellet.api.term.axiom;

import com.clarkparsia.pellet.api.term.query.AtomicQueryAtom;

/**
 * The axiom term of the OWL 2 structural model.
 */
public interface Axiom extends AtomicQueryAtom {
}
