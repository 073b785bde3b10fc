/*
 * Constant node for the boolean false. It has no value field, because the node type alone is the
 * value.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * The literal false.
 */
public class ASTFalse extends ASTConstant {

	public ASTFalse(final int theId) {
		super(theId);
	}

	public ASTFalse(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Calls the visitor's ASTFalse overload.
	 */
	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
