/*
 * Holds the IRIs of the math function vocabulary. Each IRI is NS joined with a local name, and all
 * of them are created once, when the class is loaded. The function classes pass these IRIs to
 * their constructors as names: Ln registers log, Log registers log10, and Max and Min register max
 * and min.
 */
package com.selrobex.drasator.plan.filter.functions.numeric;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 *
 * <p>Math vocabulary used by the math functions</p>
 *
 *
 */
public final class MathVocabulary {

	/**
	 * Every IRI below is this prefix plus a local name, e.g. "tag:drasator:api:math:pi".
	 */
	public static final String NS = "tag:drasator:api:math:";

	/**
	 * Paired constants for converting angles between the two units.
	 */
	public static final IRI radians = Values.iri(NS + "radians");
	public static final IRI degrees = Values.iri(NS + "degrees");

	public static final IRI cartesian = Values.iri(NS + "cartesian");

	public static final IRI e = Values.iri(NS + "e");

	public static final IRI factorial = Values.iri(NS + "factorial");

	/**
	 * log10 is registered by Log, while log is registered by Ln and so means the natural
	 * logarithm, not base 10.
	 */
	public static final IRI log10 = Values.iri(NS + "log10");
	public static final IRI log = Values.iri(NS + "log");

	/**
	 * Registered as one of the names of Min and Max.
	 */
	public static final IRI min = Values.iri(NS + "min");
	public static final IRI max = Values.iri(NS + "max");

	public static final IRI pi = Values.iri(NS + "pi");

	/**
	 * A general pow and three variants with fixed names, each its own IRI.
	 */
	public static final IRI pow = Values.iri(NS + "pow");
	public static final IRI pow2 = Values.iri(NS + "pow2");
	public static final IRI pow3 = Values.iri(NS + "pow3");
	public static final IRI pow10 = Values.iri(NS + "pow10");

	public static final IRI pythagoras = Values.iri(NS + "pythagoras");

	public static final IRI reciprocal = Values.iri(NS + "reciprocal");

	public static final IRI root = Values.iri(NS + "root");
	public static final IRI sqrt = Values.iri(NS + "sqrt");

	/**
	 * Trigonometric and hyperbolic names; each local name below is exactly the text after NS.
	 */
	public static final IRI sin = Values.iri(NS + "sin");
	public static final IRI asin = Values.iri(NS + "asin");
	public static final IRI cos = Values.iri(NS + "cos");
	public static final IRI acos = Values.iri(NS + "acos");
	public static final IRI cosec = Values.iri(NS + "cosec");
	public static final IRI acosec = Values.iri(NS + "acosec");
	public static final IRI sec = Values.iri(NS + "sec");
	public static final IRI asec = Values.iri(NS + "asec");
	public static final IRI cotan = Values.iri(NS + "cotan");
	public static final IRI acotan = Values.iri(NS + "acotan");
	public static final IRI tan = Values.iri(NS + "tan");
	public static final IRI atan = Values.iri(NS + "atan");
	public static final IRI cosh = Values.iri(NS + "cosh");
	public static final IRI sinh = Values.iri(NS + "sinh");
	public static final IRI tanh = Values.iri(NS + "tanh");
}
