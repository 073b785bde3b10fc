/*
 * Keeps one static map from syntax to reader factory, filled when the class loads with the RDF/XML
 * and Turtle factories; callers then ask it for a reader by syntax. The map is keyed by the
 * factory's own syntax, so register replaces any factory already held for that syntax, and
 * unregister drops whatever is mapped to the given factory's syntax, even a different one.
 */
package com.clarkparsia.pellet.api.io;

import com.clarkparsia.pellet.rdf.RDFOntologyReaderFactory;
import com.clarkparsia.pellet.stark.StarkGraphInput;
import com.selrobex.common.base.Options;

import java.util.Map;

import shadow.com.google.common.google.common.collect.Maps;

/**
 * <p>Static access point to create new {@link OntologyReader} instances.</p>
 *
 *
 */
public class OntologyReaders {
	private static final Map<OntologySyntax, OntologyReaderFactory> FACTORIES = Maps.newHashMap();

	static {
		register(RDFOntologyReaderFactory.create(StarkGraphInput.PROVIDER, OntologySyntax.RDF_XML));
		register(RDFOntologyReaderFactory.create(StarkGraphInput.PROVIDER, OntologySyntax.TURTLE));
	}

	private OntologyReaders() {
	}

	public static OntologyReader create(final OntologySyntax theSyntax) {
		OntologyReaderFactory aFactory = FACTORIES.get(theSyntax);
		if (aFactory == null) {
			// An unknown syntax gives an IllegalArgumentException here rather than a null reader.
			throw new IllegalArgumentException("No reader registered for syntax: " + theSyntax);
		}

		return aFactory.create();
	}

	public static OntologyReader create(final OntologySyntax theSyntax, final Options theOpts) {
		return FACTORIES.get(theSyntax).create(theOpts);
	}

	public static void register(final OntologyReaderFactory theFactory) {
		FACTORIES.put(theFactory.getSyntax(), theFactory);
	}

	public static void unregister(final OntologyReaderFactory theFactory) {
		FACTORIES.remove(theFactory.getSyntax());
	}

	public static OntologyReaderFactory getFactory(final OntologySyntax theSyntax) {
		return FACTORIES.get(theSyntax);
	}
}
