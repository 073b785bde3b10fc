package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.index.Signature;

import java.util.Map;
import java.util.Set;

/**
 * Decides which basic graph patterns of a plan are worth materializing into a
 * {@link com.selrobex.drasator.plan.index.BGPIndex} for reuse, see {@link BGPIndexOptimizer}.
 */
interface BGPIndexStrategy {

	/**
	 * The patterns to materialize, by signature, each with the occurrences in the plan that would
	 * read the materialized solutions.
	 */
	Map<Signature, Set<NormalizedPlanNode>> getReplacementMap(PlanNode theRoot);
}
