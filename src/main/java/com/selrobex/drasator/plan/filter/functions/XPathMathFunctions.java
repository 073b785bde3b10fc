/*
 * Holds twelve function IRIs as constants, each made once at class load by appending its local
 * name to NS; field names equal the local names exactly and are kept sorted.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The XPath math functions (the {@code math:} namespace).
 */
public final class XPathMathFunctions {

	public static final String NS = "http://www.w3.org/2005/xpath-functions/math#";

	public static final IRI acos = Values.iri(NS + "acos");
	public static final IRI asin = Values.iri(NS + "asin");
	public static final IRI atan = Values.iri(NS + "atan");
	/**
	 * cos, sin, tan, log, pow and sqrt here are distinct IRIs from the same-named constants of
	 * LeviathanFunctions and SWRLB, since the namespaces differ.
	 */
	public static final IRI cos = Values.iri(NS + "cos");
	public static final IRI exp = Values.iri(NS + "exp");
	public static final IRI log = Values.iri(NS + "log");
	public static final IRI log10 = Values.iri(NS + "log10");
	public static final IRI pi = Values.iri(NS + "pi");
	public static final IRI pow = Values.iri(NS + "pow");
	public static final IRI sin = Values.iri(NS + "sin");
	public static final IRI sqrt = Values.iri(NS + "sqrt");
	public static final IRI tan = Values.iri(NS + "tan");

	private XPathMathFunctions() {
		throw new AssertionError();
	}
}
