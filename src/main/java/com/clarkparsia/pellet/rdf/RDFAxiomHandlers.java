/*
 * Turns a store or a collection into an axiom handler through a method reference, so each handled
 * axiom goes straight to that target's add method as it is found.
 */
package com.clarkparsia.pellet.rdf;

import com.clarkparsia.pellet.api.kb.AxiomStore;
import com.clarkparsia.pellet.api.term.axiom.Axiom;

import java.util.Collection;

/**
 * Common axiom handlers.
 */
public final class RDFAxiomHandlers {

	private RDFAxiomHandlers() {
	}

	/**
	 * Adds every axiom to the store.
	 */
	public static RDFAxiomHandler addTo(final AxiomStore theStore) {
		return theStore::add;
	}

	/**
	 * Adds every axiom to the collection.
	 */
	public static RDFAxiomHandler collect(final Collection<? super Axiom> theAxioms) {
		// With a set as the collection, an axiom found a second time is kept only once.
		return theAxioms::add;
	}
}
