/*
 * Abstract query node that exposes each optional clause as the first child of that clause's type,
 * returning null when the clause is absent.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A query: SELECT, CONSTRUCT, DESCRIBE, ASK, PATHS or VALIDATE, with its clauses and solution modifiers.
 */
public abstract class ASTQuery extends ASTOperation {

	public ASTQuery(final int theId) {
		super(theId);
	}

	public ASTQuery(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * The WHERE clause, or null (DESCRIBE without one).
	 */
	public ASTWhereClause getWhereClause() {
		// The type match includes subclasses, so for a path query the ASTVia child, which is an
		// ASTWhereClause, is returned here.
		return jjtGetChild(ASTWhereClause.class);
	}

	public ASTGroupClause getGroupClause() {
		return jjtGetChild(ASTGroupClause.class);
	}

	public ASTHavingClause getHavingClause() {
		return jjtGetChild(ASTHavingClause.class);
	}

	public ASTOrderClause getOrderClause() {
		return jjtGetChild(ASTOrderClause.class);
	}

	public ASTLimit getLimit() {
		return jjtGetChild(ASTLimit.class);
	}

	public ASTOffset getOffset() {
		// A null result means there is no OFFSET child at all, which is different from an
		// ASTOffset whose value is still 0.
		return jjtGetChild(ASTOffset.class);
	}

	/**
	 * The trailing VALUES clause, or null.
	 */
	public ASTBindingsClause getBindingsClause() {
		return jjtGetChild(ASTBindingsClause.class);
	}
}
