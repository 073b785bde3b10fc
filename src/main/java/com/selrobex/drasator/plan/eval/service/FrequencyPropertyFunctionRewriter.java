package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.base.Options;
import com.selrobex.drasator.plan.Plan;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.parser.PrePlanningQueryRewriter;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * A {@link PrePlanningQueryRewriter} which processes scan nodes which match one of the Drasator Term Frequency properties
 * PREDICATE_FREQUENCY, CLASS_FREQUENCY or GRAPH_FREQUENCY and turns them into service queries running the appropriate frequency
 * queries for the index.
 */
public class FrequencyPropertyFunctionRewriter implements PrePlanningQueryRewriter {

    @Override
    public Plan rewrite(Plan thePlan, Options connProps) {
        // Returns a copy of the plan in which each scan node has passed through the transform
        // below. Scan nodes that do not match are kept as they are.
        return Plan.copy(thePlan, TransformingPlanNodeVisitor.transform(thePlan.getNode(), new TransformingPlanNodeVisitor() {

            @Override
            protected PlanNode transform(ScanNode theScan) {
                // only a constant predicate can name one of the frequency properties
                if (theScan.getPredicate().isConstant()) {
                    // first make sure this is the appropriate predicate
                    if (TermFrequencyVocabulary.PREDICATE_FREQUENCY.equals(theScan.getPredicate().getValue().value())) {

                        // the frequency is bound to the object, so it has to be a variable
                        Preconditions.checkArgument(theScan.getObject().isVariable(), "Expect a variable for predicate frequency but got " + theScan.getObject());

                        // The whole scan is replaced by a service node, and the query keeps the
                        // original scan to read its subject and object terms.
                        return PlanNodes.service().query(new PredicateFrequencyQuery(theScan)).build();
                    }
                    else if (TermFrequencyVocabulary.CLASS_FREQUENCY.equals(theScan.getPredicate().getValue().value())) {
                        // A constant object throws IllegalArgumentException and aborts the
                        // rewrite, so the scan is never left in place.
                        Preconditions.checkArgument(theScan.getObject().isVariable(), "Expect a variable for class frequency but got " + theScan.getObject());
                        return PlanNodes.service().query(new ClassFrequencyQuery(theScan)).build();
                    }
                    else if (TermFrequencyVocabulary.GRAPH_FREQUENCY.equals(theScan.getPredicate().getValue().value())) {
                        Preconditions.checkArgument(theScan.getObject().isVariable(), "Expect a variable for graph frequency but got " + theScan.getObject());
                        return PlanNodes.service().query(new GraphFrequencyQuery(theScan)).build();
                    }
                }

                // Reached for a variable predicate or any other constant predicate.
                return theScan;
            }
        }));
    }
}
