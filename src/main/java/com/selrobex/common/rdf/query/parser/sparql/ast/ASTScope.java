/*
 * Grouping node for a run of joined patterns, with a public field naming the pattern that consumes
 * them.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * Patterns of a group that are joined together, ending with at most one pattern (the terminator) that takes them as its input.
 */
public class ASTScope extends SimpleNode {

	public ASTScope(final int theId) {
		super(theId);
	}

	public ASTScope(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	/**
	 * The last child when it takes the other patterns of the scope as input, else null.
	 */
	public Node terminator;

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
