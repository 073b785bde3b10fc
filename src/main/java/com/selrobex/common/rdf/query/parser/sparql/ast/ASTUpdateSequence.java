/*
 * Root node of an update request whose containers are its children, one per operation.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

import java.util.List;

/**
 * The update operations of a request, separated by ';'.
 */
public class ASTUpdateSequence extends SimpleNode {

	public ASTUpdateSequence(final int theId) {
		super(theId);
	}

	public ASTUpdateSequence(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public List<ASTUpdateContainer> getUpdateContainers() {
		// Returns a new list of the ASTUpdateContainer children in order; other child types are
		// skipped, and the list is empty when there are none.
		return jjtGetChildren(ASTUpdateContainer.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
