/*
 * Node for the graph target of CLEAR and DROP. It records the keyword form in four independent
 * boolean flags.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * The target of CLEAR and DROP: GRAPH iri, DEFAULT, NAMED, LOCAL, VIRTUAL or ALL.
 */
public class ASTGraphRefAll extends SimpleNode {

	/**
	 * All four flags start false, and each has its own setter. Of the six forms listed, GRAPH iri
	 * and ALL have no flag here.
	 */
	private boolean mDefault;
	private boolean mNamed;
	private boolean mLocal;
	private boolean mVirtual;

	public ASTGraphRefAll(final int theId) {
		super(theId);
	}

	public ASTGraphRefAll(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public boolean isDefault() {
		return mDefault;
	}

	public void setDefault(final boolean theDefault) {
		mDefault = theDefault;
	}

	public boolean isNamed() {
		return mNamed;
	}

	public void setNamed(final boolean theNamed) {
		mNamed = theNamed;
	}

	public boolean isLocal() {
		return mLocal;
	}

	public void setLocal(final boolean theLocal) {
		mLocal = theLocal;
	}

	public boolean isVirtual() {
		return mVirtual;
	}

	public void setVirtual(final boolean theVirtual) {
		mVirtual = theVirtual;
	}

	/**
	 * Calls the visitor's ASTGraphRefAll overload.
	 */
	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
