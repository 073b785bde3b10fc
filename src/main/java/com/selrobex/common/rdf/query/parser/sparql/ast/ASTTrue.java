/*
 * Constant node for true that holds no state; the type of the node alone carries the value.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * The literal true.
 */
public class ASTTrue extends ASTConstant {

	public ASTTrue(final int theId) {
		super(theId);
	}

	public ASTTrue(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
