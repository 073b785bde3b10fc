/*
 * Query node for VALIDATE whose own code only adds visitor dispatch; its parts are reached through
 * the inherited getters or its children.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A VALIDATE query: its targets, shapes and limits.
 */
public class ASTValidateQuery extends ASTQuery {

	public ASTValidateQuery(final int theId) {
		super(theId);
	}

	public ASTValidateQuery(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
