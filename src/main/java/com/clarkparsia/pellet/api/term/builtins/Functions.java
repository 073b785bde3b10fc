/*
 * Enumerates the built-in functions of rules and filters, each carrying a full IRI made from its
 * namespace and local name plus an arity. forName maps an IRI back to a constant, getName and
 * toString both give that IRI, and the accept methods hand the constant to term visitors.
 * FunctionAtomRewriter builds filter expressions from the comparison constants, AND, OR, NOT,
 * EQUAL and MATCHES.
 */
package com.clarkparsia.pellet.api.term.builtins;

import com.clarkparsia.pellet.api.term.function.Function;
import com.clarkparsia.pellet.api.term.visitor.TermVisitor;
import com.clarkparsia.pellet.api.term.visitor.TermVisitorVoid;

/**
 * <p>
 * Title: Functions
 * </p>
 * <p>
 * Description: The built-in functions of rules and filters: the SWRL built-ins and the SPARQL operators. An arity of
 * -1 stands for any number of arguments.
 * </p>
 */
public enum Functions implements Function {

	EQUAL(NS.SWRLB, "equal", 2),

	NOT_EQUAL(NS.SWRLB, "notEqual", 2),

	LESS_THAN(NS.SWRLB, "lessThan", 2),

	LESS_THAN_OR_EQUAL(NS.SWRLB, "lessThanOrEqual", 2),

	GREATER_THAN(NS.SWRLB, "greaterThan", 2),

	GREATER_THAN_OR_EQUAL(NS.SWRLB, "greaterThanOrEqual", 2),

	ADD(NS.SWRLB, "add", -1),

	MULTIPLY(NS.SWRLB, "multiply", -1),

	STRING_EQUAL_IGNORE_CASE(NS.SWRLB, "stringEqualIgnoreCase", 2),

	STARTS_WITH(NS.SWRLB, "startsWith", 2),

	ENDS_WITH(NS.SWRLB, "endsWith", 2),

	CONTAINS(NS.SWRLB, "contains", 2),

	CONTAINS_IGNORE_CASE(NS.SWRLB, "containsIgnoreCase", 2),

	/**
	 * Declared with any arity; FunctionAtomRewriter calls it with the literal and a pattern
	 * facet's value.
	 */
	MATCHES(NS.SWRLB, "matches", -1),

	REPLACE(NS.SWRLB, "replace", -1),

	DATE(NS.SWRLB, "date", -1),

	DATE_TIME(NS.SWRLB, "dateTime", -1),

	DAY_TIME_DURATION(NS.SWRLB, "dayTimeDuration", -1),

	TIME(NS.SWRLB, "time", -1),

	YEAR_MONTH_DURATION(NS.SWRLB, "yearMonthDuration", -1),

	RESOLVE_URI(NS.SWRLB, "resolveURI", -1),

	ANY_URI(NS.SWRLB, "anyURI", -1),

	ABS(NS.SWRLB, "abs", -1),

	CEILING(NS.SWRLB, "ceiling", -1),

	COS(NS.SWRLB, "cos", -1),

	DIVIDE(NS.SWRLB, "divide", -1),

	FLOOR(NS.SWRLB, "floor", -1),

	INTEGER_DIVIDE(NS.SWRLB, "integerDivide", -1),

	MOD(NS.SWRLB, "mod", -1),

	POW(NS.SWRLB, "pow", -1),

	ROUND(NS.SWRLB, "round", -1),

	ROUND_HALF_TO_EVEN(NS.SWRLB, "roundHalfToEven", -1),

	SIN(NS.SWRLB, "sin", -1),

	SUBTRACT(NS.SWRLB, "subtract", -1),

	TAN(NS.SWRLB, "tan", -1),

	UNARY_MINUS(NS.SWRLB, "unaryMinus", -1),

	UNARY_PLUS(NS.SWRLB, "unaryPlus", -1),

	LOWER_CASE(NS.SWRLB, "lowerCase", -1),

	NORMALIZE_SPACE(NS.SWRLB, "normalizeSpace", -1),

	STRING_CONCAT(NS.SWRLB, "stringConcat", -1),

	STRING_LENGTH(NS.SWRLB, "stringLength", -1),

	SUBSTRING(NS.SWRLB, "substring", -1),

	SUBSTRING_AFTER(NS.SWRLB, "substringAfter", -1),

	SUBSTRING_BEFORE(NS.SWRLB, "substringBefore", -1),

	TRANSLATE(NS.SWRLB, "translate", -1),

	UPPER_CASE(NS.SWRLB, "upperCase", -1),

	/**
	 * AND and OR take any number of arguments, matching the lists that FunctionAtomRewriter passes
	 * them.
	 */
	AND(NS.SPARQL, "and", -1),

	OR(NS.SPARQL, "or", -1),

	/**
	 * FunctionAtomRewriter wraps single conditions in this one-argument NOT for negated atoms and
	 * complements.
	 */
	NOT(NS.SPARQL, "not", 1),

	BOUND(NS.SPARQL, "bound", 1),

	IF(NS.SPARQL, "if", 3),

	IN(NS.SPARQL, "in", -1),

	COALESCE(NS.SPARQL, "coalesce", -1),

	SAME_TERM(NS.SPARQL, "sameTerm", 2),

	/**
	 * The constant is named IS_URI but its IRI ends in isIRI, so forName must be given the isIRI
	 * form.
	 */
	IS_URI(NS.SPARQL, "isIRI", 1),

	CONST(NS.SPARQL, "const", 1),

	NEW_INDIVIDUAL(NS.SPARQL, "newIndividual", -1);

	/**
	 * The namespaces of the built-in functions.
	 */
	public enum NS {
		SWRLB("http://www.w3.org/2003/11/swrlb#"),
		SPARQL("http://www.w3.org/ns/sparql#");

		private final String mNamespace;

		NS(final String theNamespace) {
			mNamespace = theNamespace;
		}

		/**
		 * The constructor of Functions concatenates the namespace through this method, so changing
		 * it changes every function's IRI.
		 */
		@Override
		public String toString() {
			return mNamespace;
		}
	}

	private final String mName;

	private final int mArity;

	/**
	 * The name is fixed at construction: EQUAL, for example, gets the swrlb namespace followed by
	 * equal.
	 */
	Functions(final NS theNamespace, final String theLocalName, final int theArity) {
		mName = theNamespace + theLocalName;
		mArity = theArity;
	}

	/**
	 * The built-in function with the given IRI, or null if there is none.
	 */
	public static Functions forName(final String theName) {
		// A linear scan over all constants with an exact, case-sensitive string match; an unknown
		// IRI, including a bare local name, gives null.
		for (Functions aFunction : values()) {
			if (aFunction.mName.equals(theName)) {
				return aFunction;
			}
		}
		return null;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public int getArity() {
		return mArity;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T accept(final TermVisitor<? super T> theVisitor) {
		// The cast is unchecked; T is whatever the visitor's visit method returns for a function.
		return (T) theVisitor.visit(this);
	}

	@Override
	public void accept(final TermVisitorVoid theVisitor) {
		theVisitor.visit(this);
	}

	@Override
	public String toString() {
		return mName;
	}
}
