/*
 * Constant node for an IRI, which holds the text in a string field.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * An IRI, stored without the angle brackets.
 */
public class ASTIRI extends ASTConstant {

	/**
	 * Null until setValue is called. getValue returns it as stored, with no resolution against a
	 * base.
	 */
	private String mValue;

	public ASTIRI(final int theId) {
		super(theId);
	}

	public ASTIRI(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(final String theValue) {
		mValue = theValue;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
