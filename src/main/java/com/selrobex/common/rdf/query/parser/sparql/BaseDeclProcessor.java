/*
 * Settles one base IRI for the operation and rewrites the tree with it in a single visitor pass.
 * process first combines the given base with any BASE declaration and writes the result back into
 * the declaration. It then walks the tree once: relative IRI nodes are resolved, IRI() call nodes
 * receive the base, and unparsed data blocks get it as a leading BASE line. isAbsolute and resolve
 * serve both the declaration and every IRI node.
 */
package com.selrobex.common.rdf.query.parser.sparql;

import com.selrobex.common.rdf.query.parser.sparql.ast.ASTBaseDecl;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRIFunc;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOperationContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnparsedQuadDataBlock;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.drasator.stark.query.MalformedQuery;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

/**
 * Resolves the relative IRIs of a syntax tree against its base: the BASE declaration of the text,
 * itself resolved against the given base IRI, or the given base IRI when there is no declaration.
 * IRI() calls and data blocks, which are parsed apart, get the base too. Without any base, relative
 * IRIs are left as they are.
 */
public final class BaseDeclProcessor {

	/**
	 * A scheme as RFC 3986 defines it: a letter, then letters, digits, '+', '.' or '-', then a
	 * colon; lookingAt requires only the start of the IRI to match.
	 */
	private static final Pattern ABSOLUTE = Pattern.compile("[A-Za-z][A-Za-z0-9+.\\-]*:");

	private BaseDeclProcessor() {
		throw new AssertionError();
	}

	public static void process(final ASTOperationContainer theContainer, final String theBaseIRI) throws MalformedQuery {
		// An empty base counts as no base, so nothing is ever resolved against "".
		String aBase = theBaseIRI == null || theBaseIRI.isEmpty() ? null : theBaseIRI;

		final ASTBaseDecl aBaseDecl = theContainer.getBaseDecl();
		if (aBaseDecl != null) {
			aBase = aBase == null || isAbsolute(aBaseDecl.getIRI()) ? aBaseDecl.getIRI() : resolve(aBase, aBaseDecl.getIRI());
			aBaseDecl.setIRI(aBase);
		}

		// With no base at all, IRI nodes, IRI() calls and data blocks are all left untouched.
		if (aBase == null) {
			return;
		}

		final String aResolveAgainst = aBase;
		theContainer.jjtAccept(new AbstractASTVisitor() {
			@Override
			public Object visit(final ASTIRI node, final Object data) throws VisitorException {
				if (!isAbsolute(node.getValue())) {
					node.setValue(resolve(aResolveAgainst, node.getValue()));
				}
				return super.visit(node, data);
			}

			@Override
			public Object visit(final ASTUnparsedQuadDataBlock node, final Object data) throws VisitorException {
				// the data block is parsed on its own later, so it gets the base as a declaration
				node.setDataBlock("BASE <" + aResolveAgainst + ">\n" + node.getDataBlock());
				// Returning null without calling super means the children of the data block are
				// not visited.
				return null;
			}

			@Override
			public Object visit(final ASTIRIFunc node, final Object data) throws VisitorException {
				// Every IRI() call gets the base, whatever its argument, since that argument is
				// evaluated later.
				node.setBaseURI(aResolveAgainst);
				return super.visit(node, data);
			}
		}, null);
	}

	/**
	 * True if the IRI starts with a scheme, as in urn:x or http://x.
	 */
	private static boolean isAbsolute(final String theIRI) {
		return ABSOLUTE.matcher(theIRI).lookingAt();
	}

	/**
	 * Resolves a relative IRI against the base; an empty one stands for the base itself and a
	 * fragment replaces the fragment of the base.
	 */
	private static String resolve(final String theBase, final String theRelative) throws MalformedQuery {
		if (theRelative.isEmpty()) {
			return theBase;
		}
		if (theRelative.startsWith("#")) {
			final int aHash = theBase.indexOf('#');
			return (aHash == -1 ? theBase : theBase.substring(0, aHash)) + theRelative;
		}
		try {
			final URI aBase = new URI(theBase);
			if (aBase.isOpaque()) {
				// e.g. urn:a/b, which java.net.URI does not resolve against: the paths merge as RFC 3986 says
				final String aPath = aBase.getRawSchemeSpecificPart();
				// Keeps the path up to its last '/', e.g. base urn:a/b with c gives urn:a/c and
				// with /c gives urn:/c; a path without '/' keeps nothing, so urn:ab with c gives
				// urn:c.
				return aBase.getScheme() + ":" + (theRelative.startsWith("/") ? "" : aPath.substring(0, aPath.lastIndexOf('/') + 1)) + theRelative;
			}
			return aBase.resolve(new URI(theRelative)).toString();
		}
		catch (URISyntaxException | IllegalArgumentException e) {
			// Any failure to parse or resolve either IRI surfaces as a malformed query naming both
			// strings.
			throw new MalformedQuery("Cannot resolve the IRI " + theRelative + " against " + theBase, e);
		}
	}
}
