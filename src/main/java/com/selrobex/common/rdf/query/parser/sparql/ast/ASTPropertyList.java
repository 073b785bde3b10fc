/*
 * Node for one Verb ObjectList part of a triple pattern. The list after ';' and the edge
 * properties are both children of this same type, and only their edge flag tells them apart.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * Verb ObjectList, followed by its edge properties {| ... |} and the next property list after ';'.
 */
public class ASTPropertyList extends SimpleNode {

	/**
	 * True marks this list as the {| ... |} properties of its parent's triple rather than the
	 * continuation after ';'. The builder must set it, because both child lookups below depend on
	 * it.
	 */
	private boolean mEdgeProperties;

	public ASTPropertyList(final int theId) {
		super(theId);
	}

	public ASTPropertyList(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public boolean isEdgeProperties() {
		return mEdgeProperties;
	}

	public void setEdgeProperties(final boolean theEdgeProperties) {
		mEdgeProperties = theEdgeProperties;
	}

	/**
	 * The predicate: a variable, an IRI or, in a path list, a path.
	 */
	public Node getVerb() {
		// Position 0 is taken to be the verb, so a node with no children throws
		// ArrayIndexOutOfBoundsException.
		return jjtGetChild(0);
	}

	public ASTObjectList getObjectList() {
		return jjtGetChild(ASTObjectList.class);
	}

	/**
	 * The property list that follows after ';', or null.
	 */
	public ASTPropertyList getNextPropertyList() {
		for (ASTPropertyList aList : jjtGetChildren(ASTPropertyList.class)) {
			if (!aList.isEdgeProperties()) {
				return aList;
			}
		}
		return null;
	}

	/**
	 * The edge properties {| ... |} of the triple, or null.
	 */
	public ASTPropertyList getEdgeProperties() {
		for (ASTPropertyList aList : jjtGetChildren(ASTPropertyList.class)) {
			if (aList.isEdgeProperties()) {
				return aList;
			}
		}
		return null;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
