/*
 * Path-aware counterpart of ASTPropertyList whose verb may be a property path. Its ';'
 * continuation and its edge properties are both ASTPropertyListPath children, distinguished by
 * their edge flag.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * VerbPath ObjectList, followed by its edge properties {| ... |} and the next property list after ';'.
 */
public class ASTPropertyListPath extends SimpleNode {

	private boolean mEdgeProperties;

	public ASTPropertyListPath(final int theId) {
		super(theId);
	}

	public ASTPropertyListPath(final SyntaxTreeBuilder theParser, final int theId) {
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
		// Reads child 0 by position, so it fails with ArrayIndexOutOfBoundsException when there
		// are no children.
		return jjtGetChild(0);
	}

	public ASTObjectList getObjectList() {
		return jjtGetChild(ASTObjectList.class);
	}

	/**
	 * The property list that follows after ';', or null.
	 */
	public ASTPropertyListPath getNextPropertyList() {
		// Each call rebuilds the filtered child list and returns the first non-edge child; if
		// several exist, the later ones are never returned here.
		for (ASTPropertyListPath aList : jjtGetChildren(ASTPropertyListPath.class)) {
			if (!aList.isEdgeProperties()) {
				return aList;
			}
		}
		return null;
	}

	/**
	 * The edge properties {| ... |} of the triple, or null.
	 */
	public ASTPropertyListPath getEdgePropertyList() {
		for (ASTPropertyListPath aList : jjtGetChildren(ASTPropertyListPath.class)) {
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
