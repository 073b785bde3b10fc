/*
 * Aggregate node for MIN. It takes the DISTINCT flag from ASTAggregate and adds only visitor
 * dispatch.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * MIN([DISTINCT] expression).
 */
public class ASTMin extends ASTAggregate {

	public ASTMin(final int theId) {
		super(theId);
	}

	public ASTMin(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Routes to the visitor's ASTMin overload.
	 */
	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
