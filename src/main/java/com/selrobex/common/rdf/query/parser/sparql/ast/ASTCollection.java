/*
 * Node for an RDF collection. It carries visitor dispatch and a variable name that is filled in
 * after parsing.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * ( node ... ): an RDF collection; the variable name is set while the tree is processed.
 */
public class ASTCollection extends SimpleNode {

	/**
	 * Null until setVarName is called; getVarName returns whatever was set last.
	 */
	private String mVarName;

	public ASTCollection(final int theId) {
		super(theId);
	}

	public ASTCollection(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public String getVarName() {
		return mVarName;
	}

	public void setVarName(final String theVarName) {
		mVarName = theVarName;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
