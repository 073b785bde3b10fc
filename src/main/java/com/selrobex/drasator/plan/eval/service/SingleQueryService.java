/*
 * Base for services that answer a SERVICE body with a single query object. translate wraps
 * whatever the three-argument createQuery returns in a service plan node, carrying over the silent
 * flag, the context and the body's cardinality. The five-argument createQuery ignores query type
 * and result limit unless a subclass overrides it.
 */
package com.selrobex.drasator.plan.eval.service;

import com.selrobex.common.rdf.query.SPARQLUtil;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.drasator.stark.IRI;

import java.util.function.Function;
import java.util.function.IntFunction;

public abstract class SingleQueryService<T extends ServiceQuery> implements Service {

    public static long NO_RESULT_LIMIT = Long.MAX_VALUE;

    public abstract T createQuery(final IRI iri, final PlanNode node, final ExecutionContext execCxt);

    public T createQuery(final IRI iri, final PlanNode node, final ExecutionContext execCxt, final SPARQLUtil.QueryType queryType, final long resultLimit) {
        return createQuery(iri, node, execCxt);
    }

    public PlanNode translate(final ExecutionContext execCxt, final IRI iri, final PlanNode body, final QueryTerm context, final IntFunction<String> varNames, final Function<String, Integer> varAllocator, boolean silent) {
        // varNames and varAllocator are not used; the node's cardinality is copied from the local
        // body.
        return PlanNodes.service()
                .query(createQuery(iri, body, execCxt))
                .silent(silent)
                .context(context)
                .cardinality(body.getCardinality())
                .build();
    }

    public PlanNode translate(final ExecutionContext execCxt, final IRI iri, final PlanNode body, final IntFunction<String> varNames, final Function<String, Integer> varAllocator, final boolean silent) {
        // Delegates with a null context.
        return translate(execCxt, iri, body, null, varNames, varAllocator, silent);
    }
}
