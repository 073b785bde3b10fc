/*
 * Base node that keeps its children in an array grown to fit the highest index added, so any gaps
 * hold null. Lookups by type skip nulls and match subclasses, and the list getters return fresh
 * lists that do not share the tree's array. childrenAccept passes one data value through the
 * children in order, and toString and dump print the tree as text.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base class of the nodes of the SPARQL syntax tree.
 */
public class SimpleNode implements Node {

	/**
	 * Shared by every node with no children; it is never written to, because jjtAddChild always
	 * replaces it before storing a child.
	 */
	private static final Node[] NO_CHILDREN = new Node[0];

	protected Node parent;

	/**
	 * Can contain null entries when jjtAddChild leaves a gap; for example, index 2 on an empty
	 * node gives [null, null, child].
	 */
	protected Node[] children = NO_CHILDREN;

	protected final int id;

	protected SyntaxTreeBuilder parser;

	public SimpleNode(final int theId) {
		id = theId;
	}

	public SimpleNode(final SyntaxTreeBuilder theParser, final int theId) {
		this(theId);
		parser = theParser;
	}

	public int getId() {
		return id;
	}

	@Override
	public void jjtOpen() {
	}

	@Override
	public void jjtClose() {
	}

	@Override
	public void jjtSetParent(final Node theParent) {
		parent = theParent;
	}

	@Override
	public Node jjtGetParent() {
		return parent;
	}

	@Override
	public void jjtAddChild(final Node theChild, final int theIndex) {
		// The array grows to exactly theIndex + 1, so appending one child at a time copies it on
		// every call. A negative index skips the growth and throws ArrayIndexOutOfBoundsException.
		if (theIndex >= children.length) {
			final Node[] aChildren = new Node[theIndex + 1];
			System.arraycopy(children, 0, aChildren, 0, children.length);
			children = aChildren;
		}
		// Overwrites any child already at that index and leaves the child's parent unset.
		children[theIndex] = theChild;
	}

	@Override
	public void jjtAppendChild(final Node theChild) {
		jjtAddChild(theChild, children.length);
		theChild.jjtSetParent(this);
	}

	@Override
	public boolean jjtReplaceChild(final Node theChild, final Node theReplacement) {
		for (int i = 0; i < children.length; i++) {
			// The comparison is by identity, so only that exact object is replaced, and only at
			// its first occurrence.
			if (children[i] == theChild) {
				children[i] = theReplacement;
				// theReplacement must not be null, since its parent is set to this node.
				theReplacement.jjtSetParent(this);
				return true;
			}
		}
		return false;
	}

	@Override
	public Node jjtGetChild(final int theIndex) {
		return children[theIndex];
	}

	@Override
	public <T extends Node> T jjtGetChild(final Class<T> theType) {
		for (Node aChild : children) {
			if (theType.isInstance(aChild)) {
				return theType.cast(aChild);
			}
		}
		return null;
	}

	@Override
	public List<Node> jjtGetChildren() {
		final List<Node> aChildren = new ArrayList<>(children.length);
		Collections.addAll(aChildren, children);
		return aChildren;
	}

	@Override
	public <T extends Node> List<T> jjtGetChildren(final Class<T> theType) {
		final List<T> aChildren = new ArrayList<>();
		for (Node aChild : children) {
			if (theType.isInstance(aChild)) {
				aChildren.add(theType.cast(aChild));
			}
		}
		return aChildren;
	}

	@Override
	public int jjtGetNumChildren() {
		return children.length;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}

	/**
	 * Visits the children in order. Each child gets the result of the previous one as its data (the
	 * first gets theData), and the result of the last child is returned; theData when there is none.
	 */
	public Object childrenAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		Object aData = theData;
		for (Node aChild : children) {
			// A null slot in children makes this throw NullPointerException.
			aData = aChild.jjtAccept(theVisitor, aData);
		}
		return aData;
	}

	/**
	 * The name of the node, e.g. Var for an ASTVar.
	 */
	@Override
	public String toString() {
		final String aName = getClass().getSimpleName();
		// Only a leading AST is stripped, so a plain SimpleNode prints as SimpleNode.
		return aName.startsWith("AST") ? aName.substring(3) : aName;
	}

	public String toString(final String thePrefix) {
		return thePrefix + toString();
	}

	/**
	 * The tree under this node, one node a line, each indented by one space more than its parent.
	 */
	public String dump(final String thePrefix) {
		final StringBuilder aBuilder = new StringBuilder();
		dump(thePrefix, aBuilder);
		return aBuilder.toString();
	}

	private void dump(final String thePrefix, final StringBuilder theBuilder) {
		theBuilder.append(toString(thePrefix)).append('\n');
		for (Node aChild : children) {
			// Null slots and children that are not SimpleNode instances are skipped together with
			// their whole subtrees.
			if (aChild instanceof SimpleNode) {
				((SimpleNode) aChild).dump(thePrefix + " ", theBuilder);
			}
		}
	}
}
