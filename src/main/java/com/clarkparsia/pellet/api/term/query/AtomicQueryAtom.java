package com.clarkparsia.pellet.api.term.query;

/**
 * The atomic query atom term of the OWL 2 structural model.
 */
public interface AtomicQueryAtom extends QueryAtom {
}
