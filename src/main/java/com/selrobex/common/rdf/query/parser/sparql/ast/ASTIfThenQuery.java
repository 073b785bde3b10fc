/*
 * Node for a rule. It exposes the IF and THEN clauses through typed child lookups.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A rule: IF clause, optional aggregation, THEN clause.
 */
public class ASTIfThenQuery extends SimpleNode {

	public ASTIfThenQuery(final int theId) {
		super(theId);
	}

	public ASTIfThenQuery(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Looks the clause up by its class rather than by index, because an optional aggregation child
	 * may sit between the two clauses.
	 */
	public ASTIfClause getIfClause() {
		return jjtGetChild(ASTIfClause.class);
	}

	public ASTThenClause getThenClause() {
		return jjtGetChild(ASTThenClause.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
