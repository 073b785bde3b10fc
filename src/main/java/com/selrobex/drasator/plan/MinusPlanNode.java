/*
 * Declares a binary plan node of the minus kind, along with the evaluation strategies it can
 * report. Its builder's setters return the minus builder type, so calls can chain through to
 * evaluation.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.statistics.Cardinality;

public interface MinusPlanNode extends BinaryPlanNode {

    @Override
    MinusPlanNodeBuilder toBuilder();

    @Override
    MinusPlanNode copy();

    MinusPlanNode.Evaluation getEvaluation();

    interface MinusPlanNodeBuilder extends BinaryPlanNodeBuilder<MinusPlanNode> {

        @Override
        MinusPlanNodeBuilder left(PlanNode theLeft);

        @Override
        MinusPlanNodeBuilder right(PlanNode theRight);

        @Override
        MinusPlanNodeBuilder cardinality(Cardinality theCardinality);

        @Override
        MinusPlanNodeBuilder cost(double theCost);

        MinusPlanNodeBuilder evaluation(Evaluation theEvaluation);
    }

    /**
     * Strategies getEvaluation can report; the implementation only returns the last two of these
     * when they were set explicitly.
     */
    enum Evaluation {
        HashLookup,
        SortedHashLookup,
        SkipLookup,
        BindLookup,
        Loop
    }
}
