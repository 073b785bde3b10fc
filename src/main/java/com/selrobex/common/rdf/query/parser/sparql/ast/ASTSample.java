/*
 * Aggregate node for SAMPLE whose own code only routes visitors to the SAMPLE overload.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * SAMPLE([DISTINCT] expression).
 */
public class ASTSample extends ASTAggregate {

	public ASTSample(final int theId) {
		super(theId);
	}

	public ASTSample(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
