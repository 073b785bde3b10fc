/*
 * Node for a WHERE clause whose pattern is found as its first ASTGraphPatternGroup child.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * The WHERE clause of a query.
 */
public class ASTWhereClause extends SimpleNode {

	public ASTWhereClause(final int theId) {
		super(theId);
	}

	public ASTWhereClause(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public ASTGraphPatternGroup getGraphPatternGroup() {
		// Returns null when there is no such child, as for a VIA that names a predicate.
		return jjtGetChild(ASTGraphPatternGroup.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
