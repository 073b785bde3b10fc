/*
 * Node for the CONSTRUCT template. A flag records whether the query used the short form.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * The template of a CONSTRUCT query; the short form CONSTRUCT WHERE { ... } has none and is a wildcard.
 */
public class ASTConstruct extends SimpleNode {

	/**
	 * True marks the short form, which has no template. False until setWildcard is called.
	 */
	private boolean mWildcard;

	public ASTConstruct(final int theId) {
		super(theId);
	}

	public ASTConstruct(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public boolean isWildcard() {
		return mWildcard;
	}

	public void setWildcard(final boolean theWildcard) {
		mWildcard = theWildcard;
	}

	/**
	 * Calls the visitor's ASTConstruct overload.
	 */
	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
