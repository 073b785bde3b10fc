/*
 * Subtype of the WHERE clause used for VIA, so code that looks up an ASTWhereClause child, such as
 * getWhereClause, also finds it. Its graph pattern is read through the inherited
 * getGraphPatternGroup.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * The VIA clause of a path query: a graph pattern, a path, a predicate or a variable. It stands where the WHERE clause of other queries does.
 */
public class ASTVia extends ASTWhereClause {

	public ASTVia(final int theId) {
		super(theId);
	}

	public ASTVia(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
