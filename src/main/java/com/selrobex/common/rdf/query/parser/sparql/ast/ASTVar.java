/*
 * Variable node holding a name and an anonymous flag, which stay null and false until the builder
 * calls their setters.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A variable; anonymous ones stand for blank nodes of a pattern.
 */
public class ASTVar extends SimpleNode {

	private String mName;
	/**
	 * This defaults to false, so every variable counts as named until setAnonymous(true) is
	 * called.
	 */
	private boolean mAnonymous;

	public ASTVar(final int theId) {
		super(theId);
	}

	public ASTVar(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public String getName() {
		return mName;
	}

	public void setName(final String theName) {
		mName = theName;
	}

	public boolean isAnonymous() {
		return mAnonymous;
	}

	public void setAnonymous(final boolean theAnonymous) {
		mAnonymous = theAnonymous;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
