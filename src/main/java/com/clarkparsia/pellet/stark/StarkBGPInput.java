/*
 * Exposes a collection of triple patterns through the RDF input interface. Lookups scan the whole
 * collection linearly and keep only the matching patterns. Because matching uses node equality, a
 * variable in a lookup matches only patterns that use the same variable name, not any node.
 */
package com.clarkparsia.pellet.stark;

import com.clarkparsia.pellet.rdf.AbstractRDFInput;

import java.util.Collection;
import java.util.Iterator;

import shadow.com.google.common.google.common.collect.Iterators;

/**
 * An RDF input over the triple patterns of a basic graph pattern, so that the axiom reader turns them into query atoms.
 */
public class StarkBGPInput extends AbstractRDFInput<Collection<StarkBGPStatement>, StarkBGPStatement, StarkBGPNode, StarkBGPNode, StarkBGPNode, Iterator<StarkBGPStatement>> {

	public StarkBGPInput(final StarkBGPFactory theFactory, final Collection<StarkBGPStatement> theStatements) {
		super(theFactory, theStatements);
	}

	@Override
	public Iterator<StarkBGPStatement> find(final StarkBGPNode theSubject, final StarkBGPNode thePredicate, final StarkBGPNode theObject) {
		// A null argument is a wildcard. The filter is lazy, so patterns are tested only as the
		// iterator advances.
		return Iterators.filter(graph.iterator(), aStatement -> (theSubject == null || theSubject.equals(aStatement.getSubject()))
		                                                        && (thePredicate == null || thePredicate.equals(aStatement.getPredicate()))
		                                                        && (theObject == null || theObject.equals(aStatement.getObject())));
	}

	@Override
	public boolean contains(final StarkBGPNode theSubject, final StarkBGPNode thePredicate, final StarkBGPNode theObject) {
		// Stops at the first match instead of scanning the rest.
		return find(theSubject, thePredicate, theObject).hasNext();
	}

	@Override
	public void close(final Iterator<StarkBGPStatement> theIterator) {
		// nothing to release
	}

	@Override
	public int size() {
		return graph.size();
	}
}
