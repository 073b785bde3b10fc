/*
 * Aggregate node for SUM whose own code only sends visitors to the SUM overload.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * SUM([DISTINCT] expression).
 */
public class ASTSum extends ASTAggregate {

	public ASTSum(final int theId) {
		super(theId);
	}

	public ASTSum(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
