package com.selrobex.drasator.plan.parser;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.plan.Plan;

/**
 * Defines a rewriter which is applied after parsing and before planning.
 */
public interface PrePlanningQueryRewriter {

    /**
     * Rewrites the supplied plan
     *
     * @param theQueryPlan
     *            the query plan to be rewritten
     * @param connectionOptions
     *            the connection options
     * @return a new plan using the rewriter
     */
    Plan rewrite(Plan theQueryPlan, final Options connectionOptions);

}
