/*
 * Node for an arithmetic operation that holds its operator as an enum field. Each enum constant is
 * paired with its symbol.
 */
package com.selrobex.common.rdf.query.parser.sparql.ast;

/**
 * An arithmetic operation on its two children.
 */
public class ASTMath extends SimpleNode {

	/**
	 * Null until setOperator is called.
	 */
	private Operator mOperator;

	public ASTMath(final int theId) {
		super(theId);
	}

	public ASTMath(final SyntaxTreeBuilder theParser, final int theId) {
		super(theParser, theId);
	}

	public Operator getOperator() {
		return mOperator;
	}

	public void setOperator(final Operator theOperator) {
		mOperator = theOperator;
	}

	public enum Operator {
		Add("+"),
		Subtract("-"),
		Multiply("*"),
		Divide("/");

		/**
		 * The operator's source text, such as "/" for Divide, as returned by getSymbol.
		 */
		private final String mSymbol;

		Operator(final String theSymbol) {
			mSymbol = theSymbol;
		}

		public String getSymbol() {
			return mSymbol;
		}
	}

	/**
	 * Dispatches to the visitor's ASTMath overload.
	 */
	@Override
	public Object jjtAccept(final SyntaxTreeBuilderVisitor theVisitor, final Object theData) throws VisitorException {
		return theVisitor.visit(this, theData);
	}
}
