/*
 * Operation container for a rule. It inherits all its state from ASTOperationContainer and adds
 * only visitor dispatch.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A rule with its prolog.
 */
public class ASTIfThenQueryContainer extends ASTOperationContainer {

	public ASTIfThenQueryContainer(final int theId) {
		super(theId);
	}

	public ASTIfThenQueryContainer(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Dispatches to the visitor's ASTIfThenQueryContainer overload.
	 */
	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
