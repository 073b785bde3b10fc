/*
 * Keeps the factory and the library graph that a concrete RDF input is built over; the factory is
 * fixed at construction and handed to readers through getFactory.
 */
package com.clarkparsia.pellet.rdf;

import java.util.Iterator;

/**
 * Base of the inputs over a graph of some RDF library.
 *
 * @param <G> the graph
 */
public abstract class AbstractRDFInput<G, S, N, R extends N, P extends R, I extends Iterator<S>> implements RDFInput<S, N, R, P, I> {

	protected final RDFFactory<S, N, R, P> factory;

	protected final G graph;

	protected AbstractRDFInput(final RDFFactory<S, N, R, P> theFactory, final G theGraph) {
		factory = theFactory;
		graph = theGraph;
	}

	@Override
	public RDFFactory<S, N, R, P> getFactory() {
		return factory;
	}
}
