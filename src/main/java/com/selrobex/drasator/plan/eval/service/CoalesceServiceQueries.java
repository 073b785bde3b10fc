package com.selrobex.drasator.plan.eval.service;

import com.selrobex.drasator.index.statistics.Accuracy;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.ServiceTranslationResultPlanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.OptionalOptimizer;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hint;
import com.selrobex.drasator.query.hints.Hints;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Sets;

import static com.selrobex.common.base.Streams.stream;
import static com.selrobex.common.graph.GraphUtils.getConnectedComponents;
import static com.selrobex.drasator.plan.PlanNodes.service;
import static com.selrobex.drasator.plan.filter.Expressions.constant;
import static com.selrobex.drasator.query.hints.CoreHints.COALESCE_SERVICE_QUERY_HINT;
import static com.selrobex.drasator.query.hints.CoreHints.CoalesceServiceQueryHint.Strategy.DEFAULT;
import static com.selrobex.drasator.query.hints.CoreHints.CoalesceServiceQueryHint.Strategy.JOIN;
import static com.selrobex.drasator.query.hints.CoreHints.CoalesceServiceQueryHint.Strategy.OFF;
import static com.selrobex.drasator.query.hints.CoreHints.CoalesceServiceQueryHint.Strategy.UNION;

/**
 * Optimizer that replaces service queries that point to the same service endpoint
 * with a single service query that is the result of applying a join or union on the corresponding bodies of the
 * original queries.
 * For joins a simple structure based approach is used. Joins are first grouped per service endpoint. Then a special join graph
 * representation is used which considers only service queries from joined nodes connected. The join graph is then broken into
 * connected components and each component is coalesced into a single service query.
 */
@OptionalOptimizer
public class CoalesceServiceQueries extends VisitingPlanNodeOptimizer {

    public static final String NAME = "service.coalesce";

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {
        return new Visitor(theContext);
    }


    @Override
    public String name() {
        return NAME;
    }

    /**
     * The cardinalities of the service queries are used when coalescing nodes.
     */
    @Override
    public boolean needsUpToDateCosts() {
        return true;
    }

    /**
     * Visitor state is the coalescing strategy, and a HintNode met during the traversal can change
     * it for the nodes visited after it.
     */
    public static class Visitor extends OptimizingVisitor {

        /**
         * The strategy for how service queries should be combined.
         */
        private CoreHints.CoalesceServiceQueryHint.Strategy mCoalesceStrategy = DEFAULT;

        public Visitor(OptimizationContext theContext) {
            Map<String, Hint<?>> hints = theContext.getHints();
            // With no hints the strategy stays DEFAULT, which coalesces both joins and unions.
            if (!hints.isEmpty()) {
                mCoalesceStrategy = Hints.getHintValue(hints, COALESCE_SERVICE_QUERY_HINT, mCoalesceStrategy);
            }
        }

        /**
         * DEFAULT and UNION allow union coalescing, JOIN does not; OFF disables both.
         */
        private boolean coalesceUnion() {
            return mCoalesceStrategy == DEFAULT || mCoalesceStrategy == UNION;
        }

        private boolean coalesceJoin() {
            return mCoalesceStrategy == DEFAULT || mCoalesceStrategy == JOIN;
        }

        private boolean coalesce() {
            return mCoalesceStrategy != OFF;
        }

        /** Extract the underlying ServiceQuery of a ServicePlanNode.
         * @param arg a PlanNode
         * @param excludeSilent if true, don't extract service queries of silent
         *                      ServicePlanNodes.
         * @return an Optional that either holds a ServiceQuery object or is empty
         */
        private static Optional<PlanNodeBodyServiceQuery> extractServiceQuery(PlanNode arg, boolean excludeSilent) {

            // Three conditions must all hold: the body is a plan-node SPARQL body, the service
            // term is a constant (so endpoints can be compared), and the node is not silent when
            // silent nodes are excluded.
            if (arg instanceof ServicePlanNode) {
                ServicePlanNode serviceNode = (ServicePlanNode) arg;
                ServiceQuery query = serviceNode.getQuery();
                // only coalesce body SPARQL queries with a constant service term
                if (query instanceof PlanNodeBodyServiceQuery
                    && query.isBodySparqlQuery()
                    && query.serviceTerm().isConstant()
                    && !(serviceNode.isSilent() && excludeSilent)) {
                    PlanNodeBodyServiceQuery sparqlServiceQuery = (PlanNodeBodyServiceQuery) query;
                    return Optional.of(sparqlServiceQuery);
                }
            }
            return Optional.empty();
        }

        /**
         * The key used to group a node: its service term if it is a non-silent coalescable
         * service node and coalescing is enabled, otherwise the default key.
         */
        private Constant groupKey(PlanNode theNode, Constant theDefaultKey, boolean theCoalesceFlag) {
            // When this kind of coalescing is disabled, every node lands under the default key, so
            // nothing is grouped by endpoint.
            if (!theCoalesceFlag) {
                return theDefaultKey;
            }
            return extractServiceQuery(theNode, true)
                .map(q -> constant(q.serviceTerm().getValue()))
                .orElse(theDefaultKey);
        }

        /**
         * @param serviceNodes a list of ServicePlanNodes that should be
         *                     unfolded via a JOIN operator
         * @return returns either the service node unfolded if only one
         *         element is passed or the new unfolded ServicePlanNode.
         */
        private PlanNode coalesceJoin(List<PlanNode> serviceNodes) {
            // A single node is returned as is, with no join graph or rebuilt query.
            if (serviceNodes.size() == 1) {
                return serviceNodes.get(0);
            }
            // Only service nodes linked in the join graph end up in one component, and each
            // component becomes one service node. Unconnected nodes for the same endpoint stay as
            // separate service queries.
            SimpleJoinGraph jGraph = new SimpleJoinGraph(serviceNodes);
            Set<Set<PlanNode>> connectedComponents = getConnectedComponents(jGraph.getGraph());

            List<PlanNode> newScopes = new ArrayList<>();
            for (Set<PlanNode> component : connectedComponents) {
                try {
                    // The first node of the component is the template, so its settings such as
                    // silent are kept and those of the other members are not.
                    ServicePlanNode firstNode = (ServicePlanNode) component.iterator().next();
                    PlanNodeBodyServiceQuery firstQuery = (PlanNodeBodyServiceQuery) firstNode.getQuery();
                    PlanNodeBodyServiceQuery newBody = firstQuery.toBuilder()
                        .scopeOf(
                            component.stream()
                                .map(ServicePlanNode.class::cast)
                                .map(ServicePlanNode::getQuery)
                                .map(PlanNodeBodyServiceQuery.class::cast)
                                .collect(Collectors.toList()))
                        .build();
                    PlanNode newNode = firstNode.toBuilder()
                        .query(newBody)
                        .build();
                    newScopes.add(newNode);
                } catch (ClassCastException theException) {
                    assert false : "Coalesce called for non ServicePlanNodes or with" +
                        " ServicePlanNodes with no PlanNodeBodyServiceQuery.";
                }
            }
            // With a single component, the scope wrapper is dropped and that one service node is
            // returned.
            return PlanNodes.nodeOrScopeUnwrapped(PlanNodes.scopeOf(newScopes));
        }

        /**
         * Unfold a list of ServicePlanNodes with a UNION operator. All service nodes
         * in the list should point to the same service endpoint, otherwise this is invalid.
         *
         * @param serviceNodes the list of ServicePlanNode that should be unfolded  via a UNION
         * @return the new unfolded ServicePlanNode or the original ServicePlanNode if the param
         *             list has only one element.
         */
        private PlanNode coalesceUnion(List<PlanNode> serviceNodes) {
            if (serviceNodes.size() == 1) {
                return serviceNodes.get(0);
            }
            try {
                // The first node is the template for the merged node; callers group by service
                // term, so all members share its endpoint.
                ServicePlanNode firstNode = (ServicePlanNode) serviceNodes.get(0);
                PlanNodeBodyServiceQuery firstQuery = (PlanNodeBodyServiceQuery) firstNode.getQuery();
                PlanNodeBodyServiceQuery newBody = firstQuery.toBuilder()
                    .unionOf(serviceNodes.stream()
                        .map(ServicePlanNode.class::cast)
                        .map(ServicePlanNode::getQuery)
                        .map(PlanNodeBodyServiceQuery.class::cast)
                        .collect(Collectors.toList()))
                    .build();
                return firstNode.toBuilder()
                    .query(newBody)
                    .build();
            } catch (ClassCastException theException) {
                assert false : "Coalesce Union called for non ServicePlanNodes or with" +
                    " ServicePlanNodes with no PlanNodeBodyServiceQuery.";
                // Reached only with assertions disabled; the original nodes are then kept under a
                // plain union.
                return PlanNodes.union(serviceNodes);
            }
        }

        /** Coalesce a service node with the unary node above it.
         * Push down the UnaryNode into the service body, by merging the body into the
         * operation.
         * <pre>
         *   Example
         *   +-----------+
         *   | funnel    |
         *   |  -- serv1 |
         *   |   -- body |
         *   +-----------+
         *
         *   Transformation
         *   +--------+
         *   |  serv1 |
         *   | funnel |
         *   |  body  |
         *   +--------+
         * </pre>
         * @param theNode the unary node whose argument may be a service node.
         * @return the aggregated or the original node
         */
        private PlanNode coalesceUnaryNode(UnaryPlanNode theNode) {
            // The argument is transformed first, so a chain such as slice over distinct over
            // service collapses from the bottom up into one service node.
            PlanNode arg =  transform(theNode.getArg(), this);
            // Silent service nodes also absorb unary operators, because excludeSilent is false
            // below, and the rebuilt node keeps the silent flag.
            boolean silent = arg instanceof ServicePlanNode && ((ServicePlanNode)arg).isSilent();
            return extractServiceQuery(arg, false)
                .map(
                    q -> service()
                        .silent(silent)
                        .query(
                            q.replaceBody(theNode.toBuilder()
                                .arg(q.body())
                                .build()))
                        .build()
                        .setCardinality(q.getCardinality()))
                .orElseGet(() -> theNode.toBuilder().arg(arg).build());
        }

        @Override
        protected PlanNode transform(JoinPlanNode join) {
            // Both sides are transformed before comparing, so nested joins that already merged can
            // merge again with this level.
            if (coalesceJoin()) {
                PlanNode aLeft = transform(join.getLeft(), this);
                PlanNode aRight = transform(join.getRight(), this);
                // Merging needs both sides to be non-silent service nodes with equal constant
                // service terms; the joined bodies then go into the left query.
                return extractServiceQuery(aLeft, true)
                    .flatMap(
                        leftQ -> extractServiceQuery(aRight, true)
                            // check whether service terms are equal
                            .filter(rightQ -> rightQ.serviceTerm().equals(leftQ.serviceTerm()))
                            // create join: serv1 <body 1> serv2 <body2>
                            .map(rightQ ->
                                join.toBuilder()
                                    .left(leftQ.body())
                                    .right(rightQ.body())
                                    .build())
                            // wrap the joined bodies in the left service query
                            .map(leftQ::replaceBody)
                            .map(PlanNodes::serviceOf))
                    .<PlanNode>map(aService -> aService)
                    .orElseGet(() -> join.toBuilder().left(aLeft).right(aRight).build());
            } else {
                // With join coalescing disabled, the children are still visited, so unary pushdown
                // below this join still happens.
                return super.binaryTransform(join);
            }
        }

        @Override
        protected PlanNode transform(ProjectionPlanNode theNode) {
            // multiplexed projections are not pushed into the service
            if (theNode.getProjection().isMultiplexed()) {
                return super.unaryTransform(theNode);
            } else {
                return coalesceUnaryNode(theNode);
            }
        }

        @Override
        protected PlanNode transform(SlicePlanNode theNode) {
            return coalesceUnaryNode(theNode);
        }

        @Override
        protected PlanNode transform(DistinctPlanNode theNode) {
            return coalesceUnaryNode(theNode);
        }

        @Override
        protected PlanNode transform(OrderPlanNode theNode) {
            return coalesceUnaryNode(theNode);
        }

        @Override
        protected PlanNode transform(GroupPlanNode theNode) {
            return coalesceUnaryNode(theNode);
        }

        @Override
        protected PlanNode transform(BindPlanNode theNode) {
            // The variables used by all BIND expressions are collected. The bind is pushed into
            // the service only if one of them is bound by the argument; a BIND over no argument
            // variable stays outside.
            Set<Integer> aAllBindVars = new HashSet<>();
            theNode.getBindings().values().forEach(expr -> aAllBindVars.addAll(CollectVariables.vars(expr)));
            if (!Sets.intersection(aAllBindVars, theNode.getArg().getAllVars()).isEmpty()) {
                return coalesceUnaryNode(theNode);
            } else {
                return super.unaryTransform(theNode);
            }
        }

        @Override
        protected PlanNode transform(HintNode theNode) {
            // The hint overrides the current strategy, and the new value remains in effect for
            // nodes visited after this one.
            mCoalesceStrategy = Hints.getHintValue(theNode, COALESCE_SERVICE_QUERY_HINT, mCoalesceStrategy);
            if (coalesce()) {
                return super.unaryTransform(theNode);
            } else {
                // With coalescing OFF, the whole subtree under the hint is returned untouched.
                return theNode;
            }
        }

        /**
         * Coalesce the joined service nodes of a scope that share a service endpoint.
         *
         * @param theNode the scope to transform
         * @return the transformed node
         */
        @Override
        protected PlanNode transform(ScopeNode theNode) {
            // Sentinel key for the group of nodes that are not coalescable service nodes.
            Constant nonService = constant("non-service");

            // The scope is the current parent only while its joined children are transformed, and
            // it is reset before the scope is rebuilt.
            currentParent(theNode);
            Map<QueryTerm, List<PlanNode>> joinedNodesByServiceTerm = stream(theNode.getJoined())
                .map(n -> transform(n, this))
                .collect(Collectors.groupingBy(n -> groupKey(n, nonService, coalesceJoin())));

            resetParent();

            // keep the other scopes
            ScopeNode.ScopeNodeBuilder builder = theNode.toBuilder().clearJoins();
            // Non-service nodes are added back to the scope unchanged.
            Optional.ofNullable(joinedNodesByServiceTerm.get(nonService))
                .ifPresent(builder::join);
            joinedNodesByServiceTerm.remove(nonService);

            // aggregate service nodes and add them back to the scope
            Set<PlanNode> newJoined =  joinedNodesByServiceTerm
                .values().stream()
                .map(this::coalesceJoin)
                .collect(Collectors.toSet());

            // If the rebuilt scope holds a single node, that node is returned without the scope.
            return PlanNodes.nodeOrScopeUnwrapped(builder.join(newJoined).build());
        }


        @Override
        protected PlanNode transform(UnionPlanNode theNode) {
            Constant nonService = constant("non-service");

            currentParent(theNode);
            Map<QueryTerm, List<PlanNode>> unionNodesByServiceTerm = stream(theNode.getChildNodes())
                // all empty union children are better removed before we try to create unions of
                // service plans
                .filter(n -> n.getType() != PlanNodeType.Empty)
                .map(n -> transform(n, this))
                .collect(Collectors.groupingBy(n -> groupKey(n, nonService, coalesceUnion())));

            resetParent();

            // keep the non service nodes
            ImmutableList.Builder<PlanNode> childrenBuilder  = new ImmutableList.Builder<>();
            Optional.ofNullable(unionNodesByServiceTerm.get(nonService))
                .ifPresent(childrenBuilder::addAll);
            unionNodesByServiceTerm.remove(nonService);

            // aggregate service nodes and add them back to the union
            List<PlanNode> unionServicePlanNode = unionNodesByServiceTerm
                .values().stream()
                .map(this::coalesceUnion)
                .collect(Collectors.toList());
            childrenBuilder.addAll(unionServicePlanNode);

            // unionReduced receives the non-service children first, then one merged node per
            // endpoint.
            PlanNode result = PlanNodes.unionReduced(childrenBuilder.build());
            // A verified cardinality stays valid after merging branches, so it is copied;
            // estimates are not carried over.
            if (theNode.getCardinality().accuracy() == Accuracy.VERIFIED) {
                result.setCardinality(theNode.getCardinality());
            }
            return result;
        }

        @Override
        protected PlanNode transform(ServiceTranslationResultPlanNode theNode) {
            // The translation-result wrapper is dropped and only its argument is kept.
            return theNode.getArg();
        }
    } // Visitor
}
