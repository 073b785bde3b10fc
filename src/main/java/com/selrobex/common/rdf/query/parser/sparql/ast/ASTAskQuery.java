/*
 * Node for an ASK query. It adds nothing to ASTQuery except its own visitor dispatch.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * An ASK query.
 */
public class ASTAskQuery extends ASTQuery {

	public ASTAskQuery(final int theId) {
		super(theId);
	}

	public ASTAskQuery(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Calls the visitor's ASTAskQuery overload.
	 */
	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
