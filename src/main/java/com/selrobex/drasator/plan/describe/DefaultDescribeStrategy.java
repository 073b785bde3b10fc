package com.selrobex.drasator.plan.describe;

import com.selrobex.drasator.db.DatabaseOptions;

/**
 * <p>The default describe strategy finds all matching statements with the resource in the subject location in the data and returns those.</p>
 */
public class DefaultDescribeStrategy extends SingleQueryDescribeStrategy {
	public static final String NAME = DatabaseOptions.QUERY_DESCRIBE_STRATEGY.getDefaultValue();
	private static final String QUERY = "construct { graph ?g { ?s ?p ?o } } where { graph ?g { ?s ?p ?o } }";

	public DefaultDescribeStrategy() {
		// The "s" variable is bound to the described value, so only statements with it as subject
		// are returned, from every graph.
		super(QUERY, "s");
	}

	@Override
	public String getName() {
		return NAME;
	}
}
