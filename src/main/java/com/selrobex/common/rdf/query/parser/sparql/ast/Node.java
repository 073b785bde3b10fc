/*
 * Interface of every syntax-tree node, covering parent and child links, child lookup by index or
 * by type, and visitor dispatch through jjtAccept.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

import java.util.List;

/**
 * A node of the SPARQL syntax tree. Besides the parent and child links the tree builder needs, it
 * offers typed access to the children.
 */
public interface Node {

	/** Called when the node has been created and is the current node. */
	void jjtOpen();

	/** Called when all the children of the node have been added. */
	void jjtClose();

	/**
	 * In SimpleNode, jjtAppendChild and jjtReplaceChild call this on the new child, but
	 * jjtAddChild does not.
	 */
	void jjtSetParent(Node theParent);

	/**
	 * Stays null on a node that was never given a parent.
	 */
	Node jjtGetParent();

	/** Adds the child at position theIndex, growing the child list as needed. */
	void jjtAddChild(Node theChild, int theIndex);

	/** Adds the child after the last one and makes this node its parent. */
	void jjtAppendChild(Node theChild);

	/** Replaces theChild, by identity, with theReplacement; returns false if theChild is not a child. */
	boolean jjtReplaceChild(Node theChild, Node theReplacement);

	/**
	 * Returns the child at that position; positions skipped by jjtAddChild hold null.
	 */
	Node jjtGetChild(int theIndex);

	/** The first child of the given type, or null. */
	<T extends Node> T jjtGetChild(Class<T> theType);

	List<Node> jjtGetChildren();

	/** The children of the given type, in order. */
	<T extends Node> List<T> jjtGetChildren(Class<T> theType);

	/**
	 * In SimpleNode this counts every slot, including null ones left by jjtAddChild.
	 */
	int jjtGetNumChildren();

	/**
	 * Each implementing class calls theVisitor.visit(this, theData) so that the overload for its
	 * own type is picked.
	 */
	Object jjtAccept(SyntaxTreeBuilderVisitor theVisitor, Object theData) throws VisitorException;
}
