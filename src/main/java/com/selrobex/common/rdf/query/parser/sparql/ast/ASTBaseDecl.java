/*
 * Node for a BASE declaration. It stores the IRI as a string field rather than as a child node.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * BASE &lt;iri&gt;.
 */
public class ASTBaseDecl extends SimpleNode {

	/**
	 * Null until setIRI is called; getIRI returns it unchanged.
	 */
	private String mIRI;

	public ASTBaseDecl(final int theId) {
		super(theId);
	}

	public ASTBaseDecl(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public String getIRI() {
		return mIRI;
	}

	public void setIRI(final String theIRI) {
		mIRI = theIRI;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
