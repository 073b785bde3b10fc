/*
 * Reuses the ImplementEdgeProperties rewrite unchanged under its own name, so this second pass can
 * be registered, ordered and reported separately from the first.
 */
package com.selrobex.drasator.plan.optimizer;

/**
 * A second pass of {@link ImplementEdgeProperties} at the start of the decomposed optimizations:
 * the edge properties (embedded triple patterns in scans and binds) brought in by the optimizations
 * since the first pass, e.g. by reasoning rewritings or inlined service patterns, are replaced by
 * their standard RDF representation too.
 */
public final class EdgePropertyOptimizer extends ImplementEdgeProperties {

	public static final String NAME = "implement.edge.properties.decomposed";

	@Override
	public String name() {
		return NAME;
	}
}
