/*
 * Operation container for function definitions. It inherits everything from ASTOperationContainer
 * and adds only visitor dispatch.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * Function definitions with their prolog.
 */
public class ASTFunctionDefinitions extends ASTOperationContainer {

	public ASTFunctionDefinitions(final int theId) {
		super(theId);
	}

	public ASTFunctionDefinitions(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Dispatches to the visitor's ASTFunctionDefinitions overload.
	 */
	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
