/*
 * Builds a shared catalogue of ontology syntaxes keyed by identifier, plus a map from file
 * extension to syntax, both filled by create as the constants below initialise. Callers find a
 * syntax by identifier, name, extension or file name; the extension and file-name lookups fall
 * back to RDF_XML.
 */
package com.clarkparsia.pellet.api.io;

import java.util.Map;

import shadow.com.google.common.google.common.collect.Maps;

public final class OntologySyntax {

	/**
	 * These maps must be declared above the constants: static initialisers run in textual order,
	 * and each constant's create call writes into them.
	 */
	public static final Map<String, OntologySyntax> REGISTRY = Maps.newHashMap();
	public static final Map<String, OntologySyntax> EXTENSIONS = Maps.newHashMap();

	private static final String NS =  "http://www.w3.org/ns/formats/";
	public static final OntologySyntax MANCHESTER = create(NS + "OWL_Manchester", "Manchester", "text/owl-manchester", "omn");
	public static final OntologySyntax OWL_XML =create(NS + "OWL_XML", "OWL/XML", "application/owl+xml", "xml", "owx");
	public static final OntologySyntax RDF_XML = create(NS + "RDF_XML", "RDF/XML", "application/rdf+xml", "rdf", "owl");
	public static final OntologySyntax TURTLE = create(NS + "Turtle", "Turtle", "text/turtle", "ttl", "n3", "nt");
	public static final OntologySyntax FUNCTIONAL = create(NS + "OWL_Functional", "Functional", "text/owl-functional", "ofn");
	public static final OntologySyntax TERP = create(NS + "Terp", "Terp", "text/terp", "terp", "trp");

	private final String identifier;
	private final String name;
	private final String mediaType;

	public static OntologySyntax create(final String theIdentifier, final String theName, final String theMediaType, final String... theExtensions) {
		OntologySyntax aSyntax = forIdentifier(theIdentifier);
		// A second create with a known identifier returns the existing syntax and ignores the new
		// name, media type and extensions.
		if (aSyntax == null) {
			aSyntax = new OntologySyntax(theIdentifier, theName, theMediaType);
			REGISTRY.put(theIdentifier, aSyntax);

			// A later syntax claiming the same extension replaces the earlier mapping.
			for (String aExtension : theExtensions) {
				EXTENSIONS.put(aExtension, aSyntax);
			}
		}

		return aSyntax;
	}

	public static OntologySyntax forIdentifier(final String theName) {
		return REGISTRY.get(theName);
	}

	/**
	 * This is a linear scan in hash order, returning null when no name matches exactly.
	 */
	public static OntologySyntax forName(final String theName) {
		for (OntologySyntax aSyntax : REGISTRY.values()) {
			if (aSyntax.getName().equals(theName)) {
				return aSyntax;
			}
		}

		return null;
	}

	public static OntologySyntax forExtension(final String theExtension) {
		String aExt = theExtension;

		// One leading dot is stripped, so ".ttl" and "ttl" both give TURTLE; the lookup is
		// case-sensitive, so "TTL" falls back to RDF_XML.
		if (aExt.charAt(0) == '.') {
			aExt = aExt.substring(1);
		}

		OntologySyntax aSyntax = EXTENSIONS.get(aExt);
		return (aSyntax == null) ? RDF_XML : aSyntax;
	}

	public static OntologySyntax forFile(final String theFileName) {
		final int aSplit = theFileName.lastIndexOf(".");

		// The dot must be neither first nor last: "a.ttl" (split 1) gives TURTLE, while ".ttl"
		// (split 0) and "a." give RDF_XML.
		if ((aSplit > 0) && (aSplit < theFileName.length() - 1)) {
			return forExtension(theFileName.substring(aSplit + 1));
		}

		return RDF_XML;
	}

	private OntologySyntax(final String theIdentifier, final String theName, final String theMediaType) {
		identifier = theIdentifier;
		name = theName;
		mediaType = theMediaType;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getName() {
		return name;
	}

	public String getMediaType() {
		return mediaType;
	}

	/**
	 * Equality and hashing use only the name, so two syntaxes with different identifiers but the
	 * same name act as one key in the reader and writer maps.
	 */
	public int hashCode() {
		return name.hashCode();
	}

	public boolean equals(final Object theObject) {
		if (this == theObject) {
			return true;
		}
		if (! (theObject instanceof OntologySyntax)) {
			return false;
		}

		OntologySyntax aSyntax = (OntologySyntax) theObject;

		return name.equals(aSyntax.name);
	}

	public String toString() {
		return name;
	}
}
