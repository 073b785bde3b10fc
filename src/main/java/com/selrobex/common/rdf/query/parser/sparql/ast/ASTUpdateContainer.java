/*
 * Wraps one update of a sequence together with its prolog and finds that update by child type.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * One operation of an update sequence with its prolog; the operation may be absent.
 */
public class ASTUpdateContainer extends ASTOperationContainer {

	public ASTUpdateContainer(final int theId) {
		super(theId);
	}

	public ASTUpdateContainer(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * The update operation, or null for an empty one.
	 */
	public ASTUpdate getUpdate() {
		// This performs the same first-match search as getOperation but returns a typed result, so
		// callers need no cast.
		return jjtGetChild(ASTUpdate.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
