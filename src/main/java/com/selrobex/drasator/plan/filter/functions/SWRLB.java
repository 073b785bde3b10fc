/*
 * Defines three function IRIs by appending cos, sin and tan to NS. They are distinct from the
 * same-named constants of the other vocabularies, and the constructor throws, so the class is
 * never instantiated.
 */
package com.selrobex.drasator.plan.filter.functions;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * The SWRL built-ins (the {@code swrlb:} namespace) that are also filter functions.
 */
public final class SWRLB {

	public static final String NS = "http://www.w3.org/2003/11/swrlb#";

	public static final IRI cos = Values.iri(NS + "cos");
	public static final IRI sin = Values.iri(NS + "sin");
	public static final IRI tan = Values.iri(NS + "tan");

	private SWRLB() {
		throw new AssertionError();
	}
}
