/*
 * Update node for DELETE/INSERT. It finds its optional WITH IRI, its DELETE and INSERT clauses and
 * its WHERE pattern among its children.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * [WITH iri] DELETE { ... } INSERT { ... } USING ... WHERE { ... }.
 */
public class ASTModify extends ASTUpdate {

	public ASTModify(final int theId) {
		super(theId);
	}

	public ASTModify(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * The IRI of the WITH clause, or null.
	 */
	public SimpleNode getWithClause() {
		// WITH is recognised only in the first child. A node with no children gives null instead
		// of looking up child 0.
		final Node aFirst = jjtGetNumChildren() > 0 ? jjtGetChild(0) : null;
		// Any other kind of first child, such as a delete clause, gives null, so a missing WITH
		// reads as null.
		return aFirst instanceof ASTIRI || aFirst instanceof ASTQName ? (SimpleNode) aFirst : null;
	}

	public ASTDeleteClause getDeleteClause() {
		return jjtGetChild(ASTDeleteClause.class);
	}

	public ASTInsertClause getInsertClause() {
		return jjtGetChild(ASTInsertClause.class);
	}

	/**
	 * The graph pattern after WHERE.
	 */
	public ASTGraphPatternGroup getWhereClause() {
		return jjtGetChild(ASTGraphPatternGroup.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
