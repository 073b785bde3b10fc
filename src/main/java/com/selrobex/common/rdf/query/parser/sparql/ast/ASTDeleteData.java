/*
 * Update node for DELETE DATA. It adds no fields to ASTUpdate, only its own visitor dispatch.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * DELETE DATA { data }; the data stays unparsed.
 */
public class ASTDeleteData extends ASTUpdate {

	public ASTDeleteData(final int theId) {
		super(theId);
	}

	public ASTDeleteData(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Routes to the visitor's ASTDeleteData overload.
	 */
	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
