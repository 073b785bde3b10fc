/*
 * Connects RDF syntaxes to the generic ontology reader API. Each reader it creates first parses
 * its source into an RDF input with the provider, then runs a new default axiom reader over that
 * input and adds every axiom to the store. A read from a path opens a stream and hands it to the
 * stream read. Stream and character reads differ only in which provider method they call. The
 * factory holds just the provider and the syntax, and every reader it creates shares both.
 */
package com.clarkparsia.pellet.rdf;

import com.clarkparsia.pellet.api.io.OntologyReader;
import com.clarkparsia.pellet.api.io.OntologyReaderFactory;
import com.clarkparsia.pellet.api.io.OntologySyntax;
import com.clarkparsia.pellet.api.kb.AxiomStore;
import com.selrobex.common.base.Options;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;

/**
 * Creates readers of an RDF syntax: the document is parsed into an RDF input by a provider, and its axioms are read
 * with an RDF axiom reader into the store.
 */
public final class RDFOntologyReaderFactory implements OntologyReaderFactory {

	/**
	 * Parses documents into RDF inputs.
	 */
	public interface InputProvider {

		RDFInput<?, ?, ?, ?, ?> read(InputStream theIn, OntologySyntax theSyntax) throws IOException;

		RDFInput<?, ?, ?, ?, ?> read(Reader theReader, OntologySyntax theSyntax) throws IOException;
	}

	/**
	 * Parses documents; used by every reader this factory creates.
	 */
	private final InputProvider mProvider;

	private final OntologySyntax mSyntax;

	private RDFOntologyReaderFactory(final InputProvider theProvider, final OntologySyntax theSyntax) {
		mProvider = theProvider;
		mSyntax = theSyntax;
	}

	public static RDFOntologyReaderFactory create(final InputProvider theProvider, final OntologySyntax theSyntax) {
		return new RDFOntologyReaderFactory(theProvider, theSyntax);
	}

	@Override
	public OntologySyntax getSyntax() {
		return mSyntax;
	}

	@Override
	public OntologyReader create() {
		// Without options, the reader runs with an empty Options.
		return create(Options.empty());
	}

	@Override
	public OntologyReader create(final Options theOptions) {
		return new OntologyReader() {
			@Override
			public Options getOptions() {
				return theOptions;
			}

			@Override
			public OntologySyntax getSyntax() {
				return mSyntax;
			}

			@Override
			public void read(final AxiomStore theStore, final String thePath) throws IOException {
				// A path containing :// is opened as a URL and anything else as a local file.
				// Try-with-resources closes the stream even when parsing or reading fails.
				try (InputStream aIn = thePath.contains("://") ? new URL(thePath).openStream() : new FileInputStream(thePath)) {
					read(theStore, aIn);
				}
			}

			@Override
			public void read(final AxiomStore theStore, final InputStream theIn) throws IOException {
				readInput(theStore, mProvider.read(theIn, mSyntax));
			}

			@Override
			public void read(final AxiomStore theStore, final Reader theReader) throws IOException {
				readInput(theStore, mProvider.read(theReader, mSyntax));
			}

			// The input comes with wildcard type arguments and is passed on as a raw type, so the
			// generic read method takes it unchecked.
			@SuppressWarnings({ "rawtypes", "unchecked" })
			private void readInput(final AxiomStore theStore, final RDFInput theInput) {
				// Builds a new axiom reader per input from this reader's options, with no schema.
				// Each axiom found is added straight to the store.
				RDFAxiomReaders.create(theOptions).read(theInput, RDFAxiomHandlers.addTo(theStore));
			}
		};
	}
}
