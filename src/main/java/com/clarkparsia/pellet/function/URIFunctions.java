/*
 * Builds the URI built-ins as ValueFunction instances that return xsd:anyURI literals rather than
 * plain strings. Resolution takes the base from the second argument and the reference from the
 * first. Construction passes the components to the multi-argument URI constructor, which quotes
 * characters that are not legal in each component.
 */
package com.clarkparsia.pellet.function;

import com.clarkparsia.pellet.api.term.TermFactory;
import com.clarkparsia.pellet.api.term.builtins.Datatypes;
import com.clarkparsia.pellet.api.term.builtins.Functions;

import java.net.URI;

/**
 * The SWRL URI built-ins.
 */
public final class URIFunctions {

	private URIFunctions() {
	}

	/**
	 * resolveURI(relative, base): the relative URI resolved against the base.
	 */
	public static final FunctionEvaluator RESOLVE_URI = new ValueFunction(Functions.RESOLVE_URI, a -> TermFactory.literal(URI.create(a.getString(1)).resolve(a.getString(0)).toString(),
	                                                                                                                 Datatypes.ANY_URI));

	/**
	 * anyURI(scheme, host, port, path, query, fragment): the URI of the components.
	 */
	public static final FunctionEvaluator ANY_URI = new ValueFunction(Functions.ANY_URI, a -> {
		// User info is always null, and a port of -1 leaves the port out. Query and fragment are
		// optional: when absent they are passed as null, so no '?' or '#' part appears. A syntax
		// error is rethrown as IllegalArgumentException, which ValueFunction.eval turns into no
		// value.
		try {
			final URI aURI = new URI(a.getString(0), null, a.getString(1), a.getNumber(2).intValue(), a.getString(3), a.size() > 4 ? a.getString(4) : null,
			                         a.size() > 5 ? a.getString(5) : null);
			return TermFactory.literal(aURI.toString(), Datatypes.ANY_URI);
		}
		catch (java.net.URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	});
}
