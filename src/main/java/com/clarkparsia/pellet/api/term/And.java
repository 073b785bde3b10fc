package com.clarkparsia.pellet.api.term;

/**
 * The and term of the OWL 2 structural model.
 */
public interface And<T extends Term> extends TermSet<T> {
}
