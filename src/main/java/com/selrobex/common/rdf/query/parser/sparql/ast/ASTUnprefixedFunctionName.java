/*
 * Node holding the bare name of a function called without a prefix; the name is null until
 * setFunctionName is called.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A function name without prefix, as in myFunction(?x).
 */
public class ASTUnprefixedFunctionName extends SimpleNode {

	/**
	 * The name is stored as given, with no prefix or namespace attached here.
	 */
	private String mFunctionName;

	public ASTUnprefixedFunctionName(final int theId) {
		super(theId);
	}

	public ASTUnprefixedFunctionName(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public String getFunctionName() {
		return mFunctionName;
	}

	public void setFunctionName(final String theFunctionName) {
		mFunctionName = theFunctionName;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
