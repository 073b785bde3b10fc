/*
 * Arguments of a collection term, iterable and sized; isEmpty is derived from size, so
 * implementations supply only size.
 */
package com.clarkparsia.pellet.api.term;

import java.util.Collection;

/**
 * The term collection term of the OWL 2 structural model.
 */
public interface TermCollection<T extends Term> extends Term, Iterable<T> {

	Collection<T> getArgs();

	int size();

	default boolean isEmpty() {
		return size() == 0;
	}

	boolean contains(Object theTerm);
}
