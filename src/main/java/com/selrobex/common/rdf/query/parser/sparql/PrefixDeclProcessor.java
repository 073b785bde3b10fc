/*
 * Resolves prefixed names in one visitor pass after building a single prefix map. process first
 * checks the PREFIX declarations against each other, then lays them over a copy of the defaults.
 * The visitor reads that merged map to replace every prefixed-name node with an IRI node and to
 * prepend PREFIX lines to unparsed data blocks. unescapeLocalName cleans the local part before it
 * is joined to the namespace.
 */
package com.selrobex.common.rdf.query.parser.sparql;

import com.selrobex.common.rdf.query.parser.sparql.ast.ASTIRI;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTOperationContainer;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTPrefixDecl;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTQName;
import com.selrobex.common.rdf.query.parser.sparql.ast.ASTUnparsedQuadDataBlock;
import com.selrobex.common.rdf.query.parser.sparql.ast.Node;
import com.selrobex.common.rdf.query.parser.sparql.ast.SyntaxTreeBuilderTreeConstants;
import com.selrobex.common.rdf.query.parser.sparql.ast.VisitorException;
import com.drasator.stark.query.MalformedQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Replaces the prefixed names of a syntax tree by full IRIs. The prefixes are the given ones with
 * the PREFIX declarations of the text on top. Data blocks, which are parsed apart, get the prefixes
 * declared at their start.
 */
public final class PrefixDeclProcessor {

	private PrefixDeclProcessor() {
		throw new AssertionError();
	}

	/**
	 * Returns the prefixes used: theDefaults, which are not changed, overridden by the declarations
	 * of the text. A prefix declared twice, or a prefixed name whose prefix is unknown, makes the
	 * text malformed.
	 */
	public static Map<String, String> process(final ASTOperationContainer theContainer, final Map<String, String> theDefaults) throws MalformedQuery {
		final Map<String, String> aDeclared = new HashMap<>();
		final List<ASTPrefixDecl> aDecls = theContainer.getPrefixDeclList();

		for (ASTPrefixDecl aDecl : aDecls) {
			final String aPrefix = aDecl.getPrefix();
			final String aNamespace = aDecl.getIRI().getValue();

			final String aPrevious = aDeclared.put(aPrefix, aNamespace);
			// Repeating a prefix with the same namespace is accepted; only a different namespace
			// fails, e.g. ex: <a> then ex: <b>.
			if (aPrevious != null && !aPrevious.equals(aNamespace)) {
				throw new MalformedQuery("Multiple prefix declarations for prefix '" + aPrefix + "'");
			}
		}

		// A copy, so theDefaults stays unchanged while declared prefixes override defaults of the
		// same name.
		final Map<String, String> aPrefixes = new HashMap<>(theDefaults);
		aPrefixes.putAll(aDeclared);

		theContainer.jjtAccept(new AbstractASTVisitor() {
			@Override
			public Object visit(final ASTQName node, final Object data) throws VisitorException {
				final String aQName = node.getValue();
				// The prefix ends at the first colon, so ex:a:b has prefix ex and local name a:b.
				final int aColon = aQName.indexOf(':');
				final String aPrefix = aQName.substring(0, aColon);
				final String aNamespace = aPrefixes.get(aPrefix);

				if (aNamespace == null) {
					throw new MalformedQuery("QName '" + aQName + "' uses an undefined prefix");
				}

				final ASTIRI aIRI = new ASTIRI(SyntaxTreeBuilderTreeConstants.JJTIRI);
				aIRI.setValue(aNamespace + unescapeLocalName(aQName.substring(aColon + 1)));

				final Node aParent = node.jjtGetParent();
				// Returning null skips the children of the replaced node, which has left the tree.
				aParent.jjtReplaceChild(node, aIRI);
				return null;
			}

			@Override
			public Object visit(final ASTUnparsedQuadDataBlock node, final Object data) throws VisitorException {
				// the data block is parsed on its own later, so it gets the prefixes as declarations
				final StringBuilder aBlock = new StringBuilder();
				// The TreeMap sorts by prefix, so the same prefixes always yield the same header
				// lines in the same order.
				new TreeMap<>(aPrefixes).forEach((thePrefix, theNamespace) ->
					aBlock.append("PREFIX ").append(thePrefix).append(": <").append(theNamespace).append(">\n"));
				node.setDataBlock(aBlock.append(node.getDataBlock()).toString());
				return null;
			}
		}, null);

		// The merged map holds every default, used or not, plus all declared prefixes.
		return aPrefixes;
	}

	/**
	 * Removes the backslash of the escaped characters of a local name, e.g. a\.b becomes a.b.
	 */
	private static String unescapeLocalName(final String theLocalName) {
		// Without a backslash the same string is returned unchanged.
		if (theLocalName.indexOf('\\') == -1) {
			return theLocalName;
		}
		final StringBuilder aBuilder = new StringBuilder(theLocalName.length());
		for (int i = 0; i < theLocalName.length(); i++) {
			final char aChar = theLocalName.charAt(i);
			// A trailing lone backslash fails the bounds check and is copied as is, so a\ stays
			// a\.
			if (aChar == '\\' && i + 1 < theLocalName.length()) {
				aBuilder.append(theLocalName.charAt(++i));
			}
			else {
				aBuilder.append(aChar);
			}
		}
		return aBuilder.toString();
	}
}
