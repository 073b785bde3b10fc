/*
 * Wraps an in-memory collection of Stark statements as an RDF input. It also offers a provider
 * that parses RDF/XML or Turtle into such an input. Both provider methods lead to one stream-based
 * parse, and the syntax must map to a parser format. Triple lookups scan the collection linearly,
 * with null arguments acting as wildcards, so their cost grows with the graph size.
 */
package com.clarkparsia.pellet.stark;

import com.clarkparsia.pellet.api.io.OntologySyntax;
import com.clarkparsia.pellet.rdf.AbstractRDFInput;
import com.clarkparsia.pellet.rdf.RDFOntologyReaderFactory;
import com.drasator.stark.IRI;
import com.drasator.stark.Resource;
import com.drasator.stark.Statement;
import com.drasator.stark.Value;
import com.drasator.stark.io.RDFFormat;
import com.drasator.stark.io.RDFFormats;
import com.drasator.stark.io.RDFParsers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

import shadow.com.google.common.google.common.collect.Iterators;
import shadow.com.google.common.google.common.io.CharStreams;

/**
 * An RDF input over a collection of Stark statements held in memory.
 */
public class StarkGraphInput extends AbstractRDFInput<Collection<Statement>, Statement, Value, Resource, IRI, Iterator<Statement>> {

	/**
	 * Parses RDF/XML and Turtle documents with the Stark parsers into graph inputs.
	 */
	public static final RDFOntologyReaderFactory.InputProvider PROVIDER = new RDFOntologyReaderFactory.InputProvider() {
		@Override
		public StarkGraphInput read(final InputStream theIn, final OntologySyntax theSyntax) throws IOException {
			// The format is chosen while the call's arguments are evaluated, so an unsupported
			// syntax throws before anything is parsed.
			return new StarkGraphInput(StarkRDFFactory.INSTANCE, RDFParsers.read(theIn, format(theSyntax)));
		}

		@Override
		public StarkGraphInput read(final Reader theReader, final OntologySyntax theSyntax) throws IOException {
			// The whole document is read into memory and re-encoded as UTF-8, so the parser always
			// gets UTF-8 bytes whatever the reader's source encoding was.
			final String aDocument = CharStreams.toString(theReader);
			return read(new ByteArrayInputStream(aDocument.getBytes(StandardCharsets.UTF_8)), theSyntax);
		}
	};

	private static RDFFormat format(final OntologySyntax theSyntax) {
		if (OntologySyntax.RDF_XML.equals(theSyntax)) {
			return RDFFormats.RDFXML;
		}
		else if (OntologySyntax.TURTLE.equals(theSyntax)) {
			return RDFFormats.TURTLE;
		}
		// Only the two listed syntaxes are accepted; any other, including null, throws
		// IllegalArgumentException.
		throw new IllegalArgumentException("Not an RDF syntax: " + theSyntax);
	}

	public StarkGraphInput(final StarkRDFFactory theFactory, final Collection<Statement> theGraph) {
		super(theFactory, theGraph);
	}

	@Override
	public Iterator<Statement> find(final Resource theSubject, final IRI thePredicate, final Value theObject) {
		// Objects.equals is used because only the argument is known to be non-null here.
		return Iterators.filter(graph.iterator(), aStatement -> (theSubject == null || Objects.equals(theSubject, aStatement.subject()))
		                                                        && (thePredicate == null || Objects.equals(thePredicate, aStatement.predicate()))
		                                                        && (theObject == null || Objects.equals(theObject, aStatement.object())));
	}

	@Override
	public boolean contains(final Resource theSubject, final IRI thePredicate, final Value theObject) {
		// hasNext stops at the first match, so this check is cheaper than counting.
		return find(theSubject, thePredicate, theObject).hasNext();
	}

	@Override
	public void close(final Iterator<Statement> theIterator) {
		// nothing to release for statements in memory
	}

	@Override
	public int size() {
		// Counts the elements of the collection, so duplicates in a non-set collection are each
		// counted.
		return graph.size();
	}
}
