/*
 * Renders triples as Turtle-like text lines and keeps them in insertion order. The inner Factory
 * turns URIs, blank nodes, literals and variables into term strings, and add() joins three of them
 * into one line. The Factory's blank node counter is per output, so labels are unique only within
 * one output. Statements are plain strings, so the getters that would take a statement apart
 * throw. Node kinds are told apart by the first character of each term string.
 */
package com.clarkparsia.pellet.rdf;

import com.selrobex.common.util.PrefixMapping;

import java.util.List;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * Collects triples as Turtle text, one "subject predicate object ." line each. IRIs are abbreviated with the prefix
 * mapping when it has a prefix for them; variables are written as SPARQL variables.
 */
public class TextRDFOutput implements RDFOutput<String, String, String> {

	/**
	 * A literal with this datatype is written as a bare quoted string, since that is what an
	 * untyped quoted string means in Turtle.
	 */
	private static final String XSD_STRING = "http://www.w3.org/2001/XMLSchema#string";

	/**
	 * getTriples hands out this live list, so later add() calls show up in a list obtained
	 * earlier.
	 */
	private final List<String> mTriples = Lists.newArrayList();

	private final Factory mFactory;

	public TextRDFOutput(final PrefixMapping thePrefixes) {
		mFactory = new Factory(thePrefixes);
	}

	@Override
	public RDFFactory<String, String, String, String> getFactory() {
		return mFactory;
	}

	@Override
	public void add(final String theSubject, final String thePredicate, final String theObject) {
		// The three parts are joined without any check, so each must already be a term string made
		// by the factory.
		mTriples.add(theSubject + " " + thePredicate + " " + theObject + " .");
	}

	/**
	 * The triples added so far, in order.
	 */
	public List<String> getTriples() {
		return mTriples;
	}

	private static final class Factory implements RDFFactory<String, String, String, String> {

		private final PrefixMapping mPrefixes;

		/**
		 * Incremented on each createResource() call, giving labels _:b0, _:b1, and so on, in
		 * creation order.
		 */
		private int mNextBNode = 0;

		Factory(final PrefixMapping thePrefixes) {
			mPrefixes = thePrefixes;
		}

		/**
		 * rdf:type becomes the Turtle keyword "a". Otherwise the prefix mapping's qname is used
		 * only when it is non-null and differs from the input. Anything else, including every URI
		 * when the mapping is null, is wrapped in angle brackets, so a URI u becomes <u>.
		 */
		private String iri(final String theURI) {
			if (RDFTerm.RDF_type.getURI().equals(theURI)) {
				return "a";
			}
			if (mPrefixes != null) {
				final String aQName = mPrefixes.qname(theURI, false);
				if (aQName != null && !aQName.equals(theURI)) {
					return aQName;
				}
			}
			return "<" + theURI + ">";
		}

		@Override
		public String createResource() {
			return "_:b" + mNextBNode++;
		}

		@Override
		public String createResource(final String theURI) {
			return iri(theURI);
		}

		@Override
		public String createPredicate(final String theURI) {
			return iri(theURI);
		}

		@Override
		public String createPlainLiteral(final String theLexicalValue, final String theLanguage) {
			// The tag is appended only when it is non-empty. For example, ("chat", "fr") gives
			// "chat" in quotes followed by @fr, and a null or empty language gives the quoted text
			// alone.
			return quote(theLexicalValue) + (theLanguage == null || theLanguage.isEmpty() ? "" : "@" + theLanguage);
		}

		@Override
		public String createTypedLiteral(final String theLexicalValue, final String theDatatypeURI) {
			return XSD_STRING.equals(theDatatypeURI) ? quote(theLexicalValue) : quote(theLexicalValue) + "^^" + iri(theDatatypeURI);
		}

		private static String quote(final String theLexicalValue) {
			// Backslashes are doubled first, so the backslashes that the later replacements add
			// before quotes, n and r are not doubled again. For example, a"b becomes "a\"b".
			return '"' + theLexicalValue.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + '"';
		}

		@Override
		public String createVariable(final String theName) {
			return "?" + theName;
		}

		@Override
		public String createStatement(final String theSubject, final String thePredicate, final String theObject) {
			return theSubject + " " + thePredicate + " " + theObject + " .";
		}

		@Override
		public String getResource(final RDFTerm theTerm) {
			// rdf:nil is written as the empty collection "()" rather than as a name.
			return theTerm == RDFTerm.RDF_nil ? "()" : iri(theTerm.getURI());
		}

		@Override
		public String getPredicate(final RDFTerm theTerm) {
			return iri(theTerm.getURI());
		}

		@Override
		public String getSubject(final String theStatement) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getPredicate(final String theStatement) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String getObject(final String theStatement) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean isURI(final String theNode) {
			// Any string that is not a literal, blank node or variable counts as a URI, which
			// covers <...> forms, prefixed names, "a" and "()".
			return theNode.startsWith("<") || (!theNode.startsWith("\"") && !theNode.startsWith("_:") && !theNode.startsWith("?"));
		}

		@Override
		public boolean isBNode(final String theNode) {
			return theNode.startsWith("_:");
		}

		@Override
		public boolean isLiteral(final String theNode) {
			return theNode.startsWith("\"");
		}

		@Override
		public boolean isVariable(final String theNode) {
			return theNode.startsWith("?");
		}

		@Override
		public String getName(final String theNode) {
			return theNode;
		}

		@Override
		public String getLanguage(final String theNode) {
			return null;
		}

		@Override
		public String getDatatypeURI(final String theNode) {
			return null;
		}
	}
}
