/*
 * Node for a blank node that keeps its label as a string. Visitors reach it through jjtAccept.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A blank node: _:label, or [] (no label).
 */
public class ASTBlankNode extends SimpleNode {

	/**
	 * Null until setID is called, so code that reads it must allow for a node without a label.
	 */
	private String mID;

	public ASTBlankNode(final int theId) {
		super(theId);
	}

	public ASTBlankNode(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public String getID() {
		return mID;
	}

	public void setID(final String theID) {
		mID = theID;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
