/*
 * Holds one namespace's function IRIs as constants, each built once at class load by appending a
 * local name to NS. Fields are sorted by name and mostly equal their local names. Hyphens become
 * underscores, so degrees_to_radians names degrees-to-radians. Inverse functions take an a prefix
 * in place of a -1 suffix, so aCos names cos-1.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The functions of the Leviathan function library (the {@code lfn:} namespace).
 */
public final class LeviathanFunctions {

	public static final String NS = "http://www.dotnetrdf.org/leviathan#";

	public static final IRI aCos = Values.iri(NS + "cos-1");
	public static final IRI aCosec = Values.iri(NS + "cosec-1");
	public static final IRI aCotan = Values.iri(NS + "cotan-1");
	public static final IRI aSec = Values.iri(NS + "sec-1");
	public static final IRI aSin = Values.iri(NS + "sin-1");
	public static final IRI cartesian = Values.iri(NS + "cartesian");
	/**
	 * cos, sin, log, pow, sqrt and the like here are different IRIs from the same-named constants
	 * in SWRLB and XPathMathFunctions because the namespaces differ, so each must be matched
	 * against its own class.
	 */
	public static final IRI cos = Values.iri(NS + "cos");
	public static final IRI cosec = Values.iri(NS + "cosec");
	public static final IRI cotan = Values.iri(NS + "cotan");
	public static final IRI cube = Values.iri(NS + "cube");
	public static final IRI degrees_to_radians = Values.iri(NS + "degrees-to-radians");
	public static final IRI e = Values.iri(NS + "e");
	public static final IRI factorial = Values.iri(NS + "factorial");
	public static final IRI ln = Values.iri(NS + "ln");
	public static final IRI log = Values.iri(NS + "log");
	public static final IRI md5hash = Values.iri(NS + "md5hash");
	public static final IRI pow = Values.iri(NS + "pow");
	public static final IRI pythagoras = Values.iri(NS + "pythagoras");
	public static final IRI radians_to_degrees = Values.iri(NS + "radians-to-degrees");
	public static final IRI reciprocal = Values.iri(NS + "reciprocal");
	public static final IRI rnd = Values.iri(NS + "rnd");
	public static final IRI root = Values.iri(NS + "root");
	public static final IRI sec = Values.iri(NS + "sec");
	public static final IRI sha256hash = Values.iri(NS + "sha256hash");
	public static final IRI sin = Values.iri(NS + "sin");
	public static final IRI sq = Values.iri(NS + "sq");
	public static final IRI sqrt = Values.iri(NS + "sqrt");
	public static final IRI ten = Values.iri(NS + "ten");

	/**
	 * Throws even when the constructor is reached by reflection, so the class is never
	 * instantiated.
	 */
	private LeviathanFunctions() {
		throw new AssertionError();
	}
}
