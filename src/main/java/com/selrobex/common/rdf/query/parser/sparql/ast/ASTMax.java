/*
 * Aggregate node for MAX. It takes the DISTINCT flag from ASTAggregate and adds only visitor
 * dispatch.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * MAX([DISTINCT] expression).
 */
public class ASTMax extends ASTAggregate {

	public ASTMax(final int theId) {
		super(theId);
	}

	public ASTMax(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Routes to the visitor's ASTMax overload.
	 */
	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
