/*
 * Update node for INSERT DATA. It adds no fields to ASTUpdate, only its own visitor dispatch.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * INSERT DATA { data }; the data stays unparsed.
 */
public class ASTInsertData extends ASTUpdate {

	public ASTInsertData(final int theId) {
		super(theId);
	}

	public ASTInsertData(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Routes to the visitor's ASTInsertData overload.
	 */
	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
