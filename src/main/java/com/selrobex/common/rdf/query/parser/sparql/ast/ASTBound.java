/*
 * Node for BOUND, which keeps its single argument as its first child.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * BOUND(?var).
 */
public class ASTBound extends SimpleNode {

	public ASTBound(final int theId) {
		super(theId);
	}

	public ASTBound(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * Assumes the argument sits at child 0, so the node must have at least one child.
	 */
	public Node getArg() {
		return jjtGetChild(0);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
