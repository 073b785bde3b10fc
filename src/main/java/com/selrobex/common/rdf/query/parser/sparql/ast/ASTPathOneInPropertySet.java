/*
 * Node for one member of a negated property set, carrying only whether that member is inverted;
 * the flag starts false.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A member of a negated property set.
 */
public class ASTPathOneInPropertySet extends SimpleNode {

	private boolean mInverse;

	public ASTPathOneInPropertySet(final int theId) {
		super(theId);
	}

	public ASTPathOneInPropertySet(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public boolean isInverse() {
		return mInverse;
	}

	public void setInverse(final boolean theInverse) {
		mInverse = theInverse;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
