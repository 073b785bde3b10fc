/*
 * Constant node holding a number's lexical form as text and its datatype IRI; both are null until
 * their setters are called.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

import com.drasator.stark.IRI;

/**
 * A number with its lexical form and datatype.
 */
public class ASTNumericLiteral extends ASTConstant {

	/**
	 * The text is stored exactly as passed to setValue; nothing here converts or normalises it
	 * into a numeric type.
	 */
	private String mValue;
	private IRI mDatatype;

	public ASTNumericLiteral(final int theId) {
		super(theId);
	}

	public ASTNumericLiteral(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(final String theValue) {
		mValue = theValue;
	}

	public IRI getDatatype() {
		return mDatatype;
	}

	public void setDatatype(final IRI theDatatype) {
		mDatatype = theDatatype;
	}

	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
