/*
 * Node for a query hint that keeps its key and its value as two separate strings.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A query hint: #pragma key value.
 */
public class ASTHint extends SimpleNode {

	/**
	 * Null until setKey is called.
	 */
	private String mKey;
	/**
	 * Null until setValue is called. The value is stored as text and is not parsed here.
	 */
	private String mValue;

	public ASTHint(final int theId) {
		super(theId);
	}

	public ASTHint(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public String getKey() {
		return mKey;
	}

	public void setKey(final String theKey) {
		mKey = theKey;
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
