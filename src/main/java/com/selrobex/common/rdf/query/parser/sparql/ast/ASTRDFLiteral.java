/*
 * Constant node for a literal that stores its language tag as a field and reads its label and
 * datatype from child nodes.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * A literal: its label, then a language tag or a datatype.
 */
public class ASTRDFLiteral extends ASTConstant {

	/**
	 * This stays null when no language tag was set.
	 */
	private String mLang;

	public ASTRDFLiteral(final int theId) {
		super(theId);
	}

	public ASTRDFLiteral(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public String getLang() {
		return mLang;
	}

	public void setLang(final String theLang) {
		mLang = theLang;
	}

	public ASTString getLabel() {
		// Returns the first ASTString child, or null when the node has none.
		return jjtGetChild(ASTString.class);
	}

	/**
	 * The datatype IRI, or null.
	 */
	public ASTIRI getDatatype() {
		return jjtGetChild(ASTIRI.class);
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
