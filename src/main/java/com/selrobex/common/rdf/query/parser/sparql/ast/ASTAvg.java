/*
 * Aggregate node for AVG. It takes the DISTINCT flag from ASTAggregate and adds only visitor
 * dispatch.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * AVG([DISTINCT] expression).
 */
public class ASTAvg extends ASTAggregate {

	public ASTAvg(final int theId) {
		super(theId);
	}

	public ASTAvg(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Routes to the visitor's ASTAvg overload.
	 */
	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
