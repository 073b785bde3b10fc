/*
 * Describes a resource with one CONSTRUCT query, passing "s" as the variable to the superclass; ?s
 * is the subject of outgoing statements and the object of incoming ones.
 */
package com.selrobex.drasator.plan.describe;

/**
 * Describes a resource by the statements where it is the subject and those where it is the object.
 */
public class BiDirectionalDescribeStrategy extends SingleQueryDescribeStrategy {

	public static final String NAME = "bidirectional";

	/**
	 * Outgoing and incoming statements are matched in separate union branches, so a resource with
	 * only one kind still yields statements.
	 */
	private static final String QUERY = "construct { graph ?g { ?s ?p ?o . ?in ?inp ?s } } " +
	                                    "where { { graph ?g { ?s ?p ?o } } union { graph ?g { ?in ?inp ?s } } }";

	public BiDirectionalDescribeStrategy() {
		super(QUERY, "s");
	}

	@Override
	public String getName() {
		return NAME;
	}
}
