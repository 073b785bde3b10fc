/*
 * One SELECT projection item whose alias, if there is one, is read from its second child.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * One element of a projection: ?var or (expression AS ?alias).
 */
public class ASTProjectionElem extends SimpleNode {

	public ASTProjectionElem(final int theId) {
		super(theId);
	}

	public ASTProjectionElem(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public boolean hasAlias() {
		return getAlias() != null;
	}

	/**
	 * The name of the alias variable, or null for a plain variable.
	 */
	public String getAlias() {
		// Only the second child can be the alias, so a node with one child, such as a plain ?x,
		// gets null. A second child that is not an ASTVar also gives null.
		if (jjtGetNumChildren() >= 2) {
			final Node aAlias = jjtGetChild(1);
			if (aAlias instanceof ASTVar) {
				return ((ASTVar) aAlias).getName();
			}
		}
		return null;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
