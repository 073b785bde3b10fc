/*
 * Aggregate node for GROUP_CONCAT. The separator has no field here, and the node adds only visitor
 * dispatch to ASTAggregate.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * GROUP_CONCAT([DISTINCT] expression [; SEPARATOR = string]).
 */
public class ASTGroupConcat extends ASTAggregate {

	public ASTGroupConcat(final int theId) {
		super(theId);
	}

	public ASTGroupConcat(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Calls the visitor's ASTGroupConcat overload.
	 */
	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
