package com.selrobex.drasator.plan.filter.functions;

import com.drasator.stark.IRI;
import com.drasator.stark.Values;

/**
 * Named types for any number of functions.
 * 
 */
@Deprecated
public final class DrasatorFunctions {

    /**
     * Namespace
     */
    @Deprecated
	public static final String NS = "tag:drasator:api:functions:";

	/**
	 * Each IRI is NS followed by the function name, e.g. NS + "cosh" gives
	 * "tag:drasator:api:functions:cosh".
	 */
	public static final IRI cosh = Values.iri(NS+"cosh");
	public static final IRI sinh = Values.iri(NS+"sinh");
	public static final IRI tanh = Values.iri(NS+"tanh");
	public static final IRI toDegrees = Values.iri(NS+"toDegrees");
    public static final IRI toRadians = Values.iri(NS+"toRadians");
    // These are here so these functions have an IRI name but the localname will be used to resolve the function name.
	public static final IRI localname = Values.iri(NS+"localname");
    public static final IRI namespace = Values.iri(NS+"namespace");

	public static final IRI isValid = Values.iri(NS+"isValid");

}
