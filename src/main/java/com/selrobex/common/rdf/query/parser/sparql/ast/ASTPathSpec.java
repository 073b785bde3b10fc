/*
 * Records the two choices of a path query as flags; shortest starts true and cyclic starts false,
 * so a fresh node asks for shortest paths without cycles.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * The kind of a path query: shortest (the default) or all paths, and whether cycles are wanted.
 */
public class ASTPathSpec extends SimpleNode {

	private boolean mShortest = true;
	private boolean mCyclic;

	public ASTPathSpec(final int theId) {
		super(theId);
	}

	public ASTPathSpec(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public boolean isShortest() {
		return mShortest;
	}

	/**
	 * Passing false switches the query to all paths.
	 */
	public void setShortest(final boolean theShortest) {
		mShortest = theShortest;
	}

	public boolean isCyclic() {
		return mCyclic;
	}

	public void setCyclic(final boolean theCyclic) {
		mCyclic = theCyclic;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
