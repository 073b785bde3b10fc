/*
 * Node for the maximum path length of a path query, kept in an int field.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * MAX LENGTH n of a path query.
 */
public class ASTMaxLength extends SimpleNode {

	/**
	 * Zero until setValue is called. It is an int, unlike the long that the limit nodes use.
	 */
	private int mValue;

	public ASTMaxLength(final int theId) {
		super(theId);
	}

	public ASTMaxLength(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public int getValue() {
		return mValue;
	}

	public void setValue(final int theValue) {
		mValue = theValue;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
