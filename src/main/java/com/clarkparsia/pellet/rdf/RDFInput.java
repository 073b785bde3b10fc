/*
 * A graph that a reader queries through pattern lookups. Every iterator returned by find must be
 * handed back to close, and the factory interprets the nodes in the statements it yields.
 */
package com.clarkparsia.pellet.rdf;

import java.util.Iterator;

/**
 * A graph that axiom readers read from.
 *
 * @param <I> the iterators over matching statements, closed with {@link #close}
 */
public interface RDFInput<S, N, R extends N, P extends R, I extends Iterator<S>> {

	RDFFactory<S, N, R, P> getFactory();

	/**
	 * The statements matching the pattern, where null matches anything.
	 */
	I find(R theSubject, P thePredicate, N theObject);

	boolean contains(R theSubject, P thePredicate, N theObject);

	void close(I theIterator);

	int size();
}
