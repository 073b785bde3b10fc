/*
 * Holds the repetition bounds of a path modifier as two longs set by the builder; both read 0
 * until set, which gives the range [0, 0].
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A path modifier: ? is [0, 1], * is [0, -1] and + is [1, -1]; -1 means unbounded.
 */
public class ASTPathMod extends SimpleNode {

	private long mLowerBound;
	/**
	 * Test for -1 before using this as a maximum, because an unbounded modifier stores -1 rather
	 * than a large number.
	 */
	private long mUpperBound;

	public ASTPathMod(final int theId) {
		super(theId);
	}

	public ASTPathMod(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public long getLowerBound() {
		return mLowerBound;
	}

	public void setLowerBound(final long theLowerBound) {
		mLowerBound = theLowerBound;
	}

	public long getUpperBound() {
		return mUpperBound;
	}

	public void setUpperBound(final long theUpperBound) {
		mUpperBound = theUpperBound;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
