/*
 * Entry point for building the default reader, with or without a schema knowledge base, and for
 * reading a whole input into a set in one call. The one-call read passes a collecting handler to
 * the reader, so the axioms build up in the returned set while the reader pushes them.
 */
package com.clarkparsia.pellet.rdf;

import com.clarkparsia.pellet.api.kb.KnowledgeBase;
import com.clarkparsia.pellet.api.term.axiom.Axiom;
import com.selrobex.common.base.Options;

import java.util.Iterator;
import java.util.Set;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * Creates axiom readers and reads inputs with them.
 */
public final class RDFAxiomReaders {

	private RDFAxiomReaders() {
	}

	/**
	 * Passes null as the schema knowledge base.
	 */
	public static RDFAxiomReader create(final Options theOptions) {
		return new DefaultRDFAxiomReader(theOptions, null);
	}

	/**
	 * A reader that takes the kinds of the entities the input does not declare from the schema.
	 */
	public static RDFAxiomReader create(final Options theOptions, final KnowledgeBase theSchema) {
		return new DefaultRDFAxiomReader(theOptions, theSchema);
	}

	/**
	 * Builds a new reader from the options on every call, so no reader state is shared between
	 * inputs.
	 */
	public static <S, N, R extends N, P extends R, I extends Iterator<S>> Set<Axiom> read(final RDFInput<S, N, R, P, I> theInput, final Options theOptions) {
		return read(theInput, create(theOptions));
	}

	/**
	 * The axioms the reader finds in the input, in the order found.
	 */
	public static <S, N, R extends N, P extends R, I extends Iterator<S>> Set<Axiom> read(final RDFInput<S, N, R, P, I> theInput, final RDFAxiomReader theReader) {
		// A linked hash set keeps axioms in the order they were first found and stores an axiom
		// met twice only once.
		final Set<Axiom> aAxioms = Sets.newLinkedHashSet();
		theReader.read(theInput, RDFAxiomHandlers.collect(aAxioms));
		return aAxioms;
	}
}
