/*
 * Holds the DISTINCT, REDUCED and * flags of the SELECT clause, all false until set, and returns
 * its projection items by child type.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

import java.util.List;

/**
 * The SELECT clause.
 */
public class ASTSelect extends SimpleNode {

	private boolean mDistinct;
	private boolean mReduced;
	private boolean mWildcard;

	public ASTSelect(final int theId) {
		super(theId);
	}

	public ASTSelect(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public boolean isDistinct() {
		return mDistinct;
	}

	public void setDistinct(final boolean theDistinct) {
		mDistinct = theDistinct;
	}

	public boolean isReduced() {
		return mReduced;
	}

	public void setReduced(final boolean theReduced) {
		mReduced = theReduced;
	}

	public boolean isWildcard() {
		return mWildcard;
	}

	public void setWildcard(final boolean theWildcard) {
		mWildcard = theWildcard;
	}

	public List<ASTProjectionElem> getProjectionElemList() {
		// Returns a new list of the ASTProjectionElem children in order, so adding to it does not
		// change the tree; it is empty when there are none.
		return jjtGetChildren(ASTProjectionElem.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
