/*
 * Operation container for mappings. It inherits all its state from ASTOperationContainer and adds
 * only visitor dispatch.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * SMS2 mappings with their prolog.
 */
public class ASTMappings extends ASTOperationContainer {

	public ASTMappings(final int theId) {
		super(theId);
	}

	public ASTMappings(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Dispatches to the visitor's ASTMappings overload.
	 */
	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
