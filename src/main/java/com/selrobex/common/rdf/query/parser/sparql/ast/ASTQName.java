/*
 * Constant node holding the text of a prefixed name, still unresolved; its value is null until
 * setValue is called.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A prefixed name, replaced by an IRI once the prefixes are processed.
 */
public class ASTQName extends ASTConstant {

	private String mValue;

	public ASTQName(final int theId) {
		super(theId);
	}

	public ASTQName(final SyntaxTreeBuilder theParser, final int theId) {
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
