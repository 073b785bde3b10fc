/*
 * Node for one property-path step that stores the inverse flag itself and finds its modifier among
 * its children.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * One step of a property path, with its inverse flag and modifier.
 */
public class ASTPathElt extends SimpleNode {

	/**
	 * This stays false until setInverse(true) is called.
	 */
	private boolean mInverse;

	public ASTPathElt(final int theId) {
		super(theId);
	}

	public ASTPathElt(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public boolean isInverse() {
		return mInverse;
	}

	public void setInverse(final boolean theInverse) {
		mInverse = theInverse;
	}

	/**
	 * The modifier (?, * or +), or null.
	 */
	public ASTPathMod getPathMod() {
		// Returns the first ASTPathMod child; its bounds give the repetition range of the step.
		return jjtGetChild(ASTPathMod.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
