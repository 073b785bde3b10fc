/*
 * Node for one PREFIX declaration; the prefix name is a field, while the namespace IRI is found as
 * an ASTIRI child.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * PREFIX name: &lt;iri&gt;; the prefix is stored without the colon.
 */
public class ASTPrefixDecl extends SimpleNode {

	private String mPrefix;

	public ASTPrefixDecl(final int theId) {
		super(theId);
	}

	public ASTPrefixDecl(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public String getPrefix() {
		return mPrefix;
	}

	public void setPrefix(final String thePrefix) {
		mPrefix = thePrefix;
	}

	public ASTIRI getIRI() {
		// Returns the first ASTIRI child, or null when the node has none.
		return jjtGetChild(ASTIRI.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
