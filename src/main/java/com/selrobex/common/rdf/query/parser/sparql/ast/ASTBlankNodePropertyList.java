/*
 * Node for a bracketed blank node with properties. Besides visitor dispatch, it carries a variable
 * name that later processing fills in.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * [ PropertyList ]: a blank node with its properties; the variable name is set while the tree is processed.
 */
public class ASTBlankNodePropertyList extends SimpleNode {

	/**
	 * Null until setVarName is called, so a reader that runs before that processing sees no name.
	 */
	private String mVarName;

	public ASTBlankNodePropertyList(final int theId) {
		super(theId);
	}

	public ASTBlankNodePropertyList(final SyntaxTreeBuilder theParser, final int theId) {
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
