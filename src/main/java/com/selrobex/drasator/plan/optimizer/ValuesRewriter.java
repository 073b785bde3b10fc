package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Pair;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.drasator.index.statistics.SimpleJoinGraph;
import com.selrobex.drasator.plan.BasePlanNodeVisitor;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.LeafNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.eval.service.LogicalServiceQuery;
import com.selrobex.drasator.query.hints.CoreHints;
import com.selrobex.drasator.query.hints.Hints;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableInt;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Sets;

/**
 * A {@link VisitingPlanNodeOptimizer} which can distribute Values over joins. This rewriter works on scopes
 * since a scope may contain multiple {@link ValuesPlanNode values nodes}.
 */
@OptionalOptimizer
public final class ValuesRewriter extends VisitingPlanNodeOptimizer {

    @Override
    public String name() {
        return "values.rewrite";
    }

    /**
     * Number of values bindings above which no distribution will be attempted;
     * for each {@link ValuesPlanNode values node}, the number of bindings can
     * be overriden by the {@link CoreHints#VALUES_REWRITE_LIMIT values rewrite hint}.
     */
    static final int VALUES_LIMIT = SystemUtil.getPropertyAsInt("com.drasator.optimizer.values.rewrite.threshold", 10);

    @Override
    protected OptimizingVisitor createOptimizingVisitor(final OptimizationContext theContext) {

        return new OptimizingVisitor() {

            // Current distribution limit. It starts at VALUES_LIMIT and is replaced while the
            // subtree of a hint node is transformed.
            private int mLimit = VALUES_LIMIT;

            @Override
            protected PlanNode transform(final HintNode theNode) {
                // The limit is saved here and restored in finally, so a hint applies only below
                // its own hint node, even when the transform throws.
                final int oldLimit = mLimit;
                try {
                    mLimit = Hints.getHintValue(theNode, CoreHints.VALUES_REWRITE_LIMIT, mLimit);

                    return super.transform(theNode);
                }
                finally {
                    mLimit = oldLimit;
                }
            }

            @Override
            protected PlanNode transform(ScopeNode theScope) {

                // If no values node is among the joins, preprocessing stops here and the scope
                // gets the default transform.
                final PreprocessingResult aPreprocessingResult = preprocess(theScope);

                // Preprocessing may return a node that is not a scope, so it is wrapped back into
                // one before its joins are read.
                theScope = PlanNodes.scopeOrNodeWrapped(aPreprocessingResult.mScope);

                if (!aPreprocessingResult.mContinue) {
                    return super.transform(theScope);
                }

                List<ValuesPlanNode> aValuesList = Lists.newArrayListWithExpectedSize(1);

                // Paired with resetParent in the finally block, so every return below, including
                // the early empty ones, resets the parent.
                currentParent(theScope);

                try {
                    final ScopeNode.ScopeNodeBuilder aBuilder = theScope.toBuilder().clearJoins();
                    PlanNode aNonScan;
                    for (PlanNode joined : theScope.getJoined()) {
                        aNonScan = joined;
                        if (aNonScan instanceof ValuesPlanNode) {
                            final ValuesPlanNode aValues = (ValuesPlanNode)aNonScan;
                            // Only values with between 2 and mLimit rows are distributed. With the
                            // default limit of 10, values with 1 or 11 rows stay joined and are
                            // transformed like any other node.
                            if (aValues.getBindings().size() > 1 && aValues.getBindings().size() <= mLimit) {
                                aValuesList.add(PlanNodes.valuesReduced(aValues));
                            }
                            else {
                                aBuilder.join(transform(aNonScan, this));
                            }
                        }
                        else {
                            aBuilder.join(transform(aNonScan, this));
                        }
                    }

                    if (aValuesList.isEmpty()) {
                        return aBuilder.build();
                    }

                    final ImmutableList.Builder<Integer> aVarBuilder = ImmutableList.builder();
                    for (ValuesPlanNode aValues : aValuesList) {
                        // A join with a values node of no rows produces no rows, so the whole
                        // scope is empty.
                        if(aValues.getBindings().isEmpty()) {
                            // scope with empty Values can be replaced by Empty
                            return createEmpty();
                        }
                        // Variables of all distributed values. A variable shared by two values
                        // nodes appears twice, which only matters for contains checks.
                        aVarBuilder.addAll(aValues.getVars());
                    }
                    final List<Integer> aAllVars = aVarBuilder.build();

                    // The non-distributed joins, already transformed above.
                    final Collection<PlanNode> aOtherNodes = aBuilder.getAllNodes();

                    final Pair<Set<PlanNode>, Set<PlanNode>> aPartitions = partition(aOtherNodes, aAllVars);
                    Set<PlanNode> aOtherBinding = aPartitions.first;
                    Set<PlanNode> aOtherNonBinding = aPartitions.second;

                    // No node binds the values' variables, so the reduced values are joined back
                    // in place.
                    if (aOtherBinding.isEmpty()) {
                        return aBuilder.join(aValuesList).build();
                    }

                    // Only the binding nodes are expanded. Non-binding nodes are joined once
                    // beside the result instead of being copied into every union branch.
                    final PlanNode aRoot = expandIteratively(aValuesList, aOtherBinding, theScope.getContext(), mLimit);

                    final boolean aUnion = PlanNodes.find(aRoot, (node) -> node instanceof UnionPlanNode).isPresent();

                    // A null root is treated as an empty result.
                    final PlanNode aResult = aRoot == null
                                             ? createEmpty()
                                             : aOtherNonBinding.isEmpty()
                                               ? aRoot
                                               : PlanNodes.scope().context(theScope.getContext()).join(aRoot).join(aOtherNonBinding).build();

                    // if unions were created, push down the nodes of the result into them (except services)
                    return aUnion ? PushDownRewriter.exceptServices().optimizeNode(aResult, theContext) : aResult;
                }
                finally {
                    resetParent();
                }
            }

            @Override
            protected PlanNode transform(final ServicePlanNode theNode) {

                // Only logical services whose body is a SPARQL query are rewritten. They go
                // through this same visitor, so the current limit carries over. Other services are
                // returned unchanged.
                if (theNode.getQuery() instanceof LogicalServiceQuery && theNode.getQuery().isBodySparqlQuery()) {
                    final PlanNode body = ((LogicalServiceQuery) theNode.getQuery()).body();
                    final PlanNode transformed = TransformingPlanNodeVisitor.transform(body, this);

                    return theNode.toBuilder().query(((LogicalServiceQuery) theNode.getQuery()).replaceBody(transformed)).build();
                }

                return theNode;
            }

            private PreprocessingResult preprocess(final ScopeNode scope) {

                boolean values = false;
                boolean pp = false;

                for (PlanNode joined : scope.getJoined()) {
                    if (joined instanceof ValuesPlanNode) {
                        values = true;
                    }
                    else if (joined instanceof PropertyPathPlanNode) {
                        final PropertyPathPlanNode ppath = (PropertyPathPlanNode) joined;
                        // Only paths with a variable at both ends trigger the start node rewrite.
                        pp |= ppath.getPathStart().isVariable() && ppath.getPathEnd().isVariable();
                    }
                }

                if (values) {
                    if (pp) {
                        // both Values and variable-to-variable Property Paths are present:
                        // rewrite the start nodes of the paths first
                        return new PreprocessingResult(new PropertyPathStartNodeOptimizer().optimizeNode(scope, theContext), true);
                    }

                    return new PreprocessingResult(scope, true);
                }
                else {
                    // mContinue false makes transform skip distribution for this scope.
                    return new PreprocessingResult(scope, false);
                }
            }
        };
    }

    @Override
    public String toString() {
        return ValuesRewriter.class.toString();
    }

//
// Helpers
//

    private static PlanNode scopeOf(final Iterable<PlanNode> theNodes, final ValuesPlanNode theValues, QueryTerm theContext) {
        return PlanNodes.scope()
                        .context(theContext)
                        .join(theValues)
                        .join(theNodes)
                        .build();
    }

    /**
     * Returns a {@link UnionPlanNode} where each alternative is the scope given by {@code theNodes} plus
     * one of the bindings of {@code theValuesNode}.
     */
    private static PlanNode expand(final ValuesPlanNode theValuesNode, final Collection<PlanNode> theNodes, QueryTerm theScopeContext) {
        // One union branch per binding row, each a scope of that single row plus all given nodes.
        // For example, 3 rows over 2 nodes give 3 branches holding 6 copies of the nodes.
        final List<PlanNode> scopes = theValuesNode.getBindings().stream()
                                                   .map(row -> scopeOf(theNodes, PlanNodes.values().setBindings(theValuesNode.getVars(), Collections.singletonList(row)).build(), theScopeContext))
                                                   .collect(Collectors.toList());
        return PlanNodes.union(scopes);
    }

    /**
     * Expands each of {@code theBindingSets} in turn into a union over the nodes of {@code theNodes} that bind its
     * variables (or all remaining nodes, if none do). If there is more than one values node and an expansion
     * grows bigger than {@code theLimit} times the initial size, the expansion is abandoned and a plain scope
     * joining {@code theNodes} and {@code theBindingSets} is returned.
     */
    private static PlanNode expandIteratively(final Collection<ValuesPlanNode> theBindingSets, final Set<PlanNode> theNodes, QueryTerm theScopeContext, int theLimit) {

        // the nodes not yet expanded plus the expansions created so far
        final Set<PlanNode> results = Sets.newHashSet(theNodes);

        // the size threshold, only used when there is more than one values node
        final int size = theBindingSets.size() > 1
                         ? ValuesRewriter.sizeOf(theNodes) + theBindingSets.size()
                         : -1;

        for (ValuesPlanNode values : theBindingSets) {

            //((set of) nodes to be expanded, (set of) nodes to remain intact)
            Pair<Set<PlanNode>, Set<PlanNode>> matchingNonMatching = partition(results, values.getVars().asList());

            // partition returns new sets, so removing nodes from results below does not change
            // matching.
            Collection<PlanNode> matching = matchingNonMatching.first();
            if (matching.isEmpty()) {
                // no node binds the variables of these values, expand all of them
                matching = new ArrayList<>(results);
            }

            // matching-nodes will be expanded so removing them from the results
            matching.forEach(results::remove);

            // On success the values node lives only inside the union and is not joined again
            // outside it.
            final PlanNode expanded = expand(values, matching, theScopeContext);

            // give up if the expansion gets too big
            if (size > 0 && sizeOf(Collections.singleton(expanded)) > theLimit * size) {
                // Expansions already made are dropped. The result joins the original nodes with
                // all values nodes unchanged.
                return PlanNodes.scope()
                                .context(theScopeContext)
                                .join(theNodes)
                                .join(theBindingSets)
                                .build();
            }

            // the expansion replaces the matching nodes in the results
            results.add(expanded);
        }

        // A scope left with a single node is unwrapped to that node.
        return PlanNodes.nodeOrScopeUnwrapped(PlanNodes.scope()
                                                       .context(theScopeContext)
                                                       .join(results)
                                                       .build());
    }

    /**
     * Number of the actual leaf {@link PlanNode}s, e.g. scans, {@link ServicePlanNode service calls} etc.
     * so the result does not depend on the {@link UnionPlanNode unions} created along the way.
     */
    private static int sizeOf(Collection<PlanNode> nodes) {
        MutableInt leafs = new MutableInt(0);
        nodes.forEach( n -> n.accept(new BasePlanNodeVisitor() {
            @Override
            protected void defaultVisit(PlanNode node) {
                // Leaves are counted without descending into them. Every other node is descended
                // into, so unions and scopes add only the leaves below them.
                if (node instanceof LeafNode) {
                    leafs.increment();
                }
                else {
                    super.defaultVisit(node);
                }
            }
        }));
        return leafs.intValue();
    }

    /**
     * Partitions scope into a subset with binding nodes (a) and non-binding nodes (b).
     * - {@link ServicePlanNode service calls} on one of the variables which are
     * {@link OptimizerUtil#safeToCorrelate safe to correlate}, and other safe to correlate nodes with matching
     * assured variables are classified into (a),
     * - all other nodes are classified into (b).
     *
     * If the whole scope is connected, (a) is extended with nodes of the scope until it is connected as well.
     */
    private static Pair<Set<PlanNode>, Set<PlanNode>> partition(final Collection<PlanNode> scope, final List<Integer> vars) {
        // The join graph of the whole scope is built before classifying, since connecting the
        // binding set relies on it.
        SimpleJoinGraph scopeGraph = new SimpleJoinGraph(scope);
        final boolean scopeConnected = scopeGraph.isConnected();
        final Set<PlanNode> binding = Sets.newHashSet();
        final Set<PlanNode> others = Sets.newHashSet();

        scope.forEach((node) -> {

            // Services are decided here alone and skip the general check below. A service is
            // binding only if its service term is one of the variables and it is safe to
            // correlate.
            if (node instanceof ServicePlanNode) {
                // services on one of the variables are binding if they are safe to correlate
                if (((ServicePlanNode) node).getQuery().serviceTerm().isVariable() &&
                    vars.contains(((ServicePlanNode) node).getQuery().serviceTerm().getName()) &&
                    OptimizerUtil.safeToCorrelate(node, new HashSet<>(vars))) {
                    binding.add(node);
                }
                else {
                    others.add(node);
                }
                return;
            }

            // nodes which are not safe to correlate are never binding
            if (!OptimizerUtil.safeToCorrelate(node, new HashSet<>(vars))) {
                others.add(node);
                return;
            }

            // A node that is safe to correlate is binding if it assures at least one of the
            // variables.
            final Set<PlanNode> currentSet = vars.stream().anyMatch(node.getAssuredVars()::contains)
                                      ? binding
                                      : others;
            currentSet.add(node);
        });

        // In a disconnected scope the binding set is returned as classified, since no connecting
        // path need exist.
        if (!scopeConnected) {
            return Pair.create(binding, others);
        }
        else {
            final Set<PlanNode> bindingConnected = makeConnected(binding, scopeGraph);
            others.removeAll(bindingConnected);

            // Every scope node ends up in one of the two sets; duplicates in scope collapse in the
            // set comparison.
            assert ImmutableSet.copyOf(scope).equals(Sets.union(bindingConnected, ImmutableSet.copyOf(others)));

            return Pair.create(bindingConnected, others);
        }
    }

    /**
     * Extends the join graph of {@code nodes} with nodes of the scope until it is connected.
     *
     * @param scopeGraph the join graph of the whole scope
     */
    private static Set<PlanNode> makeConnected(Set<PlanNode> nodes, SimpleJoinGraph scopeGraph) {

        // Zero or one node is already connected and is returned as the same set.
        if (nodes.size() < 2) {
            return nodes;
        }

        SimpleJoinGraph subscopeGraph = new SimpleJoinGraph(nodes);
        final boolean originallyConnected = subscopeGraph.isConnected();

        boolean connected = originallyConnected;
        // Precondition: scopeGraph is connected. The caller guarantees this, so each round extend
        // finds a neighbour outside the sub-graph and adds it, and the loop ends.
        while (!connected) {
            extend(subscopeGraph, scopeGraph);
            connected = subscopeGraph.isConnected();
        }

        // Reduction runs only when nodes were added. The returned set is the sub-graph's vertices,
        // not the input set.
        if(!originallyConnected) {
            reduce(subscopeGraph, nodes);
        }

        return subscopeGraph.getGraph().getVertices();
    }

    /**
     * Add the first node from the outer graph adjacent to the scope graph.
     */
    private static void extend(SimpleJoinGraph subscopeGraph, SimpleJoinGraph scopeGraph) {
        // The first vertex in iteration order with an outside neighbour wins, so which node is
        // added depends on that order.
        for (PlanNode selected : subscopeGraph.getGraph().getVertices()) {
            for (PlanNode joined : scopeGraph.getJoinedNodes(selected)) {
                if (! subscopeGraph.getGraph().getVertices().contains(joined)) {
                    subscopeGraph.addPlanNode(joined);
                    return;
                }
            }
        }
        assert subscopeGraph.isConnected();
    }

    /**
     * Removes the nodes not in {@code initialSet} from the sub-graph, as long as it stays connected.
     */
    private static void reduce(SimpleJoinGraph subscopeGraph, Set<PlanNode> initialSet) {
        // Copied because removing a vertex changes the vertex set being iterated.
        List<PlanNode> copy = ImmutableList.copyOf(subscopeGraph.getGraph().getVertices());
        for (PlanNode selected : copy) {
            // Nodes of the initial set are never removed. Added ones are tried one at a time, so
            // the result stays connected but is only greedily reduced.
            if (!initialSet.contains(selected)) {
                subscopeGraph.removePlanNode(selected);
                // removing the node from the subscope may disconnect the graph
                // in which case we put back the node
                if (!subscopeGraph.isConnected()) {
                    subscopeGraph.addPlanNode(selected);
                }
            }
        }
    }

//
// Helper classes
//

    private static final class PreprocessingResult {
        /**
         * May be a non-scope node after preprocessing.
         */
        final PlanNode mScope;
        final boolean mContinue;

        PreprocessingResult(PlanNode theScope, boolean theContinue) {
            mScope = theScope;
            mContinue = theContinue;
        }
    }
}
