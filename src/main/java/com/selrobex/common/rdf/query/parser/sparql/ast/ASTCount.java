/*
 * Aggregate node for COUNT. It adds a wildcard flag to the DISTINCT flag it inherits.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * COUNT([DISTINCT] * | expression).
 */
public class ASTCount extends ASTAggregate {

	/**
	 * True for COUNT(*), where there is no expression to count. False until setWildcard is called.
	 */
	private boolean mWildcard;

	public ASTCount(final int theId) {
		super(theId);
	}

	public ASTCount(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public boolean isWildcard() {
		return mWildcard;
	}

	public void setWildcard(final boolean theWildcard) {
		mWildcard = theWildcard;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
