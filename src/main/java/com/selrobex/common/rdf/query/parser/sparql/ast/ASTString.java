/*
 * Constant node carrying a string value as a plain Java String; the value is null until setValue
 * is called.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A string, stored without its quotes.
 */
public class ASTString extends ASTConstant {

	private String mValue;

	public ASTString(final int theId) {
		super(theId);
	}

	public ASTString(final SyntaxTreeBuilder theParser, final int theId) {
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
