/*
 * Node for the IRI function. It carries the base IRI in a field beside its argument.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * IRI(expression); relative IRIs resolve against the base IRI, set while the tree is processed.
 */
public class ASTIRIFunc extends SimpleNode {

	/**
	 * Null until setBaseURI is called, so code that resolves relative IRIs before then has no
	 * base.
	 */
	private String mBaseURI;

	public ASTIRIFunc(final int theId) {
		super(theId);
	}

	public ASTIRIFunc(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public String getBaseURI() {
		return mBaseURI;
	}

	public void setBaseURI(final String theBaseURI) {
		mBaseURI = theBaseURI;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
