/*
 * Makes a service's output variables part of term replacement: when terms of a service node's body
 * are replaced, the variables reported by getBoundOutputVars for the current body are passed along
 * to replaceBodyTerms. translate builds the service node from createQuery, keeping the body's
 * cardinality, and with assertions enabled checks that the query's required unbound outputs equal
 * those bound output variables.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.util.PlanNodeVarReplacer;
import com.drasator.stark.IRI;

import java.util.Set;
import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * Implemented by services whose output variables are bound; these output variables are
 * passed along when the terms of the service body are replaced.
 */
public abstract class BoundOutputService extends SingleQueryService<PlanNodeBodyServiceQuery> {

    public abstract Set<Integer> getBoundOutputVars(PlanNode theBody);

    @Override
    public final boolean customTermReplacement() {
        // Final, so every subclass goes through replaceQueryTerms below instead of default
        // replacement.
        return true;
    }

    @Override
    public final PlanNode replaceQueryTerms(PlanNodeVarReplacer replacer, ServicePlanNode serviceNode) {
        assert serviceNode.getQuery() instanceof PlanNodeBodyServiceQuery;
        PlanNodeBodyServiceQuery planNodeQuery = (PlanNodeBodyServiceQuery) serviceNode.getQuery();
        // Output variables are computed from the query's current body, before replacement.
        final Set<Integer> outVars = getBoundOutputVars(planNodeQuery.body());
        return planNodeQuery.replaceBodyTerms(replacer, serviceNode, outVars);
    }

    @Override
    public PlanNode translate(ExecutionContext execCxt,
                              IRI iri,
                              PlanNode body,
                              QueryTerm context,
                              IntFunction<String> varNames,
                              Function<String, Integer> varAllocator,
                              boolean silent) {
        ServicePlanNode translatedService = PlanNodes.service()
                                                     .query(createQuery(iri, body, execCxt))
                                                     .silent(silent)
                                                     .context(context)
                                                     .cardinality(body.getCardinality())
                                                     .build();
        // Checked only with assertions enabled; otherwise any mismatch goes unnoticed.
        assert translatedService.getQuery().getRequiredUnboundOutputs().equals(getBoundOutputVars(body)) : "Output variables differ for BoundOutputService";
        return translatedService;
    }
}
