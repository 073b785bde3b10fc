package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Streams;
import com.selrobex.drasator.plan.DescribePlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * An optimizer pass similar to {@link PushProjections} which prunes variables specifically that are unused within SERVICEs
 */
@OptionalOptimizer
public class PushProjectionsToServices extends VisitingPlanNodeOptimizer {

    private static final String NAME = "projections.push.services";

    @Override
    public String name() {
        return NAME;
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theOptimizationContext) {
        return new ServiceVisitor();
    }

    /**
     * Follows the DefaultVisitor rules, but never adds restriction projections. Pruning happens
     * only inside SPARQL-bodied service queries.
     */
    public static class ServiceVisitor extends PushProjections.DefaultVisitor {
        /**
         * SERVICE iterator needs the variable mappings to do its mappings, so make the existing projection columns mandatory
         *
         * @param node the node to restrict the set of vars
         * @param reqVars the variables that the output of the node need to contain
         * @return restricted node
         */
        @Override
        protected PlanNode restrictReqVars(PlanNode node, Set<Integer> reqVars) {
            // Returning the node unchanged turns off the restrictions for hash joins, HashLookup
            // minus, sort and group. projectReqVars is not overridden and still applies.
            return node;
        }

        @Override
        protected PlanNode transform(DescribePlanNode theNode) {
            // the DESCRIBE operator needs to see all variables (as it needs to know what resources it will have to expand
            // to triples)
            return theNode;
        }

        @Override
        protected PlanNode transform(ScopeNode node) {
            // Shared variables are looked up across getAllNodes(), while only getChildNodes() are
            // rebuilt. Unlike the n-ary join, there is no join key to force.
            Collection<PlanNode> operands = node.getAllNodes();
            return node.toBuilder()
                       .children(node.getChildNodes()
                                     .stream()
                                     .map(op -> {
                                         Set<Integer> reqVars =
                                                 Streams.concat(mRequiredVars.stream(),
                                                                op.getAllVars()
                                                                  .stream()
                                                                  // vars that are in at least another operand
                                                                  .filter(var -> operands.stream()
                                                                                        .anyMatch(other -> other != op && other.getAllVars()
                                                                                                                               .contains(var)))
                                                 ).collect(Collectors.toSet());
                                         return transform(op, reqVars);
                                     }).collect(Collectors.toList()))
                       .build();
        }

        @Override
        protected PlanNode transform(ServicePlanNode theNode) {
            // Only a PlanNodeBodyServiceQuery with a SPARQL body is cut down to the required vars,
            // with a regular projection. The body is not visited further, and the query's
            // cardinality is copied onto the node. Everything else takes the default path.
            if (theNode.getQuery() instanceof PlanNodeBodyServiceQuery && theNode.getQuery().isBodySparqlQuery()) {
                PlanNodeBodyServiceQuery query = (PlanNodeBodyServiceQuery) theNode.getQuery();
                return theNode.toBuilder()
                              .query(query.replaceBody(
                                      projectReqVars(query.body(), mRequiredVars)
                                      ))
                              .cardinality(query.getCardinality())
                              .build();
            } else {
                return super.transform(theNode);
            }
        }
    }
}
