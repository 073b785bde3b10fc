/*
 * Term pairing a sub part with a super part, each typed separately.
 */
package com.clarkparsia.pellet.api.term;

/**
 * The subsumption term of the OWL 2 structural model.
 */
public interface Subsumption<S extends Term, P extends Term> extends Term {

	S getSub();

	P getSuper();
}
