/*
 * Holds one static map from syntax to writer factory, filled when the class loads with only the
 * Terp writer factory. Writers are created by looking up the factory for a syntax; register
 * replaces any factory held for the same syntax.
 */
package com.clarkparsia.pellet.api.io;

import com.clarkparsia.pellet.api.io.impl.TerpWriterFactory;
import com.selrobex.common.base.Options;

import java.util.Map;

import shadow.com.google.common.google.common.collect.Maps;

public class OntologyWriters {

	private static final Map<OntologySyntax, OntologyWriterFactory> FACTORIES = Maps.newHashMap();

	static {
		register(new TerpWriterFactory());
	}

	private OntologyWriters() {
	}

	public static OntologyWriter create(final OntologySyntax theSyntax) {
		OntologyWriterFactory aFactory = FACTORIES.get(theSyntax);
		if (aFactory == null) {
			// An unregistered syntax gives an IllegalArgumentException instead of a null writer.
			throw new IllegalArgumentException("No writer registered for syntax: " + theSyntax);
		}

		return aFactory.create();
	}

	public static OntologyWriter create(final OntologySyntax theSyntax, final Options theOpts) {
		return FACTORIES.get(theSyntax).create(theOpts);
	}

	public static void register(final OntologyWriterFactory theFactory) {
		FACTORIES.put(theFactory.getSyntax(), theFactory);
	}

	public static void unregister(final OntologyWriterFactory theFactory) {
		FACTORIES.remove(theFactory.getSyntax());
	}

	public static OntologyWriterFactory getFactory(final OntologySyntax theSyntax) {
		return FACTORIES.get(theSyntax);
	}
}
