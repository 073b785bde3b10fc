/*
 * Calcite's filter-project transpose with one exception. When the Project reads a
 * SingletonTableScan, nothing is rewritten, so the filter stays above the projection that builds
 * the constant row. PRESERVE_SINGLETON is this rule with Calcite's default configuration.
 */
package com.selrobex.drasator.virtual.vega.calcite;

import com.selrobex.drasator.virtual.vega.rdbms.ValuesTranslator;

import org.apache.calcite.plan.RelOptRuleCall;
import org.apache.calcite.plan.hep.HepRelVertex;
import org.apache.calcite.rel.RelNode;
import org.apache.calcite.rel.core.Project;
import org.apache.calcite.rel.rules.FilterProjectTransposeRule;

/**
 * Pushes a Filter below the Project under it, as Calcite's rule does, except over a projection
 * of constants on the one-row singleton table (a translated VALUES row or BIND): that projection
 * is what makes the row, so the filter stays above it.
 */
public class VegaFilterProjectTransposeRule extends FilterProjectTransposeRule {

    public static final VegaFilterProjectTransposeRule PRESERVE_SINGLETON =
            new VegaFilterProjectTransposeRule(FilterProjectTransposeRule.Config.DEFAULT);

    protected VegaFilterProjectTransposeRule(final Config theConfig) {
        super(theConfig);
    }

    @Override
    public void onMatch(final RelOptRuleCall theCall) {
        final Project aProject = theCall.rel(1);
        RelNode aInput = aProject.getInput();
        // Under the heuristic planner the input is a vertex, so the real node is taken out before
        // the type test.
        if (aInput instanceof HepRelVertex) {
            aInput = ((HepRelVertex) aInput).getCurrentRel();
        }
        if (aInput instanceof ValuesTranslator.SingletonTableScan) {
            // Returning without transformTo leaves the plan as it was.
            return;
        }
        super.onMatch(theCall);
    }
}
