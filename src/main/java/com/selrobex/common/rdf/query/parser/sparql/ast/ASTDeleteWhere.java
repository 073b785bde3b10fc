/*
 * Update node for DELETE WHERE. It adds no fields to ASTUpdate, only its own visitor dispatch.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * DELETE WHERE { quads }.
 */
public class ASTDeleteWhere extends ASTUpdate {

	public ASTDeleteWhere(final int theId) {
		super(theId);
	}

	public ASTDeleteWhere(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Routes to the visitor's ASTDeleteWhere overload.
	 */
	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
