/*
 * Walks a query plan top-down, carrying the set of variable ids that the consumer of each node
 * still needs, and rewrites nodes so unneeded variables can be dropped early by inserting
 * projections. DefaultVisitor starts with every variable of the root as required. Each
 * node-specific transform widens or replaces that set with the variables the node itself reads,
 * then recurses into its inputs through transform(node, vars). That helper swaps the shared
 * mRequiredVars field for one child visit and restores it afterwards. Projections are inserted by
 * restrictReqVars as a NoOpProjection, and projectReqVars builds a regular Projection instead.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.GroupPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinType;
import com.selrobex.drasator.plan.MinusPlanNode;
import com.selrobex.drasator.plan.NaryJoinPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.Projection;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathEvaluationInfo;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ServiceJoinPlanNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.aggregates.Aggregate;
import com.selrobex.drasator.plan.aggregates.Count;
import com.selrobex.drasator.plan.filter.CancellableExpressionVisitor;
import com.selrobex.drasator.plan.filter.expr.CollectVariables;
import com.selrobex.drasator.plan.filter.expr.Variable;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.Mutable;
import org.apache.commons.lang3.mutable.MutableBoolean;

import shadow.com.google.common.google.common.collect.Sets;

/**
 * Find variables that are not needed in an intermediate results (this does not include output bindings
 * of a query) and remove them from the result set as early as possible in the query
 */
@OptionalOptimizer
public class PushProjections extends VisitingPlanNodeOptimizer {

    /**
     * Identifier returned by name() for this optimizer pass.
     */
    public static final String NAME = "projections.push";

    @Override
    public String name() {
        return NAME;
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theOptimizationContext) {
        // A fresh visitor is created per optimization run because the visitor keeps the
        // required-variable set as mutable state.
        return new DefaultVisitor();
    }

    /**
     * Holds the required-variable set for the node being visited; subclasses can override
     * restrictReqVars to change how a restriction is materialised.
     */
    static class DefaultVisitor extends OptimizingVisitor {

        /**
         * Variable ids that the parent of the current node needs in its output; empty until
         * optimize seeds it from the root.
         */
        protected Set<Integer> mRequiredVars = Set.of();

        @Override
        public PlanNode optimize(PlanNode root) {
            // Seeding with every variable of the root means nothing at the top level is pruned;
            // pruning only happens below nodes that read fewer variables than they receive.
            mRequiredVars = root.getAllVars();
            return super.optimize(root);
        }

        /**
         * Returns the rewritten child taken from getNode(); the finally block restores the
         * caller's set even if the visit throws, so sibling inputs are visited under the parent's
         * requirements rather than a previous child's.
         */
        protected PlanNode transform(PlanNode theNode, Set<Integer> theRequiredVars) {
            Set<Integer> prevRequiredVars = mRequiredVars;
            mRequiredVars = theRequiredVars;
            try {
                theNode.accept(this);
                return getNode();
            }
            finally {
                mRequiredVars = prevRequiredVars;
            }
        }

        /**
         * Restrict the required vars to the given reqVars by adding an explicit project node with {@link NoOpProjection}
         *
         * @param theNode the node to restrict the set of vars
         * @param theReqVars the variables that the output of the node need to contain
         * @return a restricted node
         */
        protected PlanNode restrictReqVars(PlanNode theNode, Set<Integer> theReqVars) {
            // If the node yields no variable outside theReqVars, no projection is needed and the
            // node is returned unchanged. Example: node vars {1,2} and required {1,2,3} give an
            // empty difference.
            if (Sets.difference(theNode.getAllVars(), theReqVars).isEmpty()) {
                return theNode;
            }
            // Keeps only required variables the node actually produces: node vars {1,2,3} with
            // required {2,4} gives a projection of {2}.
            return PlanNodes.projection(new NoOpProjection(Sets.intersection(theReqVars, theNode.getAllVars())), theNode);
        }

        /**
         * Restrict the required vars to the given reqVars by adding an explicit project node with {@link Projection}:
         * in particular, using a regular projection rather than the {@link NoOpProjection}
         *
         * @param theNode the node to restrict the set of vars
         * @param theReqVars the variables that the output of the node need to contain
         * @return a restricted node
         */
        protected PlanNode projectReqVars(PlanNode theNode, Set<Integer> theReqVars) {
            // Same shortcut and intersection as restrictReqVars; only the kind of projection node
            // differs.
            if (Sets.difference(theNode.getAllVars(), theReqVars).isEmpty()) {
                return theNode;
            }
            return PlanNodes.projection(Projection.project(Sets.intersection(theReqVars, theNode.getAllVars())), theNode);
        }

        @Override
        protected PlanNode transform(ProjectionPlanNode node) {
            // A projection replaces its parent's requirements: only plain Variable projection
            // sources are needed below it, and elements whose source is anything else add nothing
            // to the set.
            Set<Integer> reqVars = new HashSet<>();
            node.getProjection().forEach(pe -> pe.forEach(element -> {
                if (element.getProjectionSource() instanceof Variable){
                    reqVars.add(((Variable) element.getProjectionSource()).getName());
                }
            }));

            return node.toBuilder()
                    .arg(transform(node.getArg(), reqVars))
                    .build();
        }

        @Override
        protected PlanNode transform(DistinctPlanNode distinct) {
            // DISTINCT compares whole rows, so every variable it outputs is required below it
            // regardless of the parent; pruning underneath would change which rows count as
            // duplicates.
            return distinct.toBuilder()
                    .arg(transform(distinct.getArg(), distinct.getAllVars()))
                    .build();
        }

        @Override
        protected PlanNode transform(FilterPlanNode node) {
            // Keeps the parent's needs and adds every variable the constraint reads, so the
            // constraint can still be evaluated on the child's rows.
            Set<Integer> reqVars = new HashSet<>(mRequiredVars);
            CollectVariables.vars(node.getConstraint(), reqVars::add);
            return node.toBuilder()
                    .arg(transform(node.getArg(), reqVars))
                    .build();
        }

        @Override
        protected PlanNode transform(BindPlanNode node) {
            // The bind expressions' input variables are added to the parent's needs so each
            // expression can still be computed below.
            Set<Integer> reqVars = new HashSet<>(mRequiredVars);
            node.getBindings()
                    .values()
                    .forEach(expr -> CollectVariables.vars(expr, reqVars::add));

            return node.toBuilder()
                    .arg(transform(node.getArg(), reqVars))
                    .build();
        }

        @Override
        protected PlanNode transform(MinusPlanNode minus) {
            // Variables present on both sides are required because MINUS matches rows on them.
            Set<Integer> reqVars = new HashSet<>(mRequiredVars);
            reqVars.addAll(Sets.intersection(minus.getLeft().getAllVars(), minus.getRight().getAllVars()));
            // With HashLookup evaluation the right side is visited with the left side's variables
            // as its requirement and then wrapped so it outputs only those; otherwise both sides
            // get the same set.
            return minus.toBuilder()
                    .left(transform(minus.getLeft(), reqVars))
                    .right(minus.getEvaluation() == MinusPlanNode.Evaluation.HashLookup ?
                            restrictReqVars(transform(minus.getRight(), minus.getLeft().getAllVars()), minus.getLeft().getAllVars()) :
                            transform(minus.getRight(), reqVars))
                    .build();
        }

        @Override
        protected PlanNode transform(OrderPlanNode node) {
            Set<Integer> reqVars = new HashSet<>(mRequiredVars);
            // Adds the variables of every ordering expression so the order can still be computed.
            node.getOrder().forEach(order -> CollectVariables.vars(order.getExpression(), reqVars::add));

            return node.toBuilder()
                       .arg(transform(node.getArg(), reqVars))
                       .build();
        }

        @Override
        protected PlanNode transform(SortPlanNode node) {
            Set<Integer> reqVars = new HashSet<>(mRequiredVars);
            // The single sort key stays required, and the rewritten input is then restricted to
            // the set so the sort's input carries only these columns.
            reqVars.add(node.getSortType().getSingleSortKey());
            return node.toBuilder()
                       .arg(restrictReqVars(transform(node.getArg(), reqVars), reqVars))
                       .build();
        }

        @Override
        protected PlanNode transform(JoinPlanNode join) {
            Set<Integer> reqVars = new HashSet<>(mRequiredVars);
            // Variables on both sides are the join columns, so they are kept even if the parent
            // does not need them; the constraint's variables are kept likewise.
            reqVars.addAll(Sets.intersection(join.getLeft().getAllVars(), join.getRight().getAllVars()));

            if (join.getConstraint() != null) {
                CollectVariables.vars(join.getConstraint(), reqVars::add);
            }
            // For a Hash join the right input is wrapped in a NoOpProjection after its own
            // rewrite; other join types keep the right side as the recursion returns it.
            return join.toBuilder()
                       .left(transform(join.getLeft(), reqVars))
                       .right(join.getJoinType() == JoinType.Hash ? restrictReqVars(transform(join.getRight(), reqVars), reqVars) : transform(join.getRight(), reqVars))
                       .build();
        }

        @Override
        protected PlanNode transform(GroupPlanNode node) {
            // A group outputs only its keys and aggregates, so the parent's needs are replaced by
            // the group variables plus every variable each aggregate reads.
            Set<Integer> reqVars = new HashSet<>(node.getGroupVars());
            for(Aggregate agg : node.getAggregates().values()) {
                CollectVariables.vars(agg, reqVars::add);
                // if we have a COUNT(DISTINCT ?) aggregate
                if (agg instanceof Count && agg.isDistinct()) {
                    // Starts true and is set false, cancelling the walk, as soon as a Variable
                    // appears in the COUNT DISTINCT argument; if none appears the node is returned
                    // untouched and nothing below it is pruned.
                    Mutable<Boolean> isWildcard = new MutableBoolean(true);
                    // we cannot prune any variables if the count aggregate uses the wildcard (as opposed to a specific var)
                    agg.getArg().accept(new CancellableExpressionVisitor(isWildcard) {
                        @Override
                        public void visit(Variable theProvider) {
                            setAndCancel(false);
                        }
                    });
                    if (isWildcard.getValue()) {
                        return node;
                    }
                }
            }

            // in either streaming or hash-aggregation mode we can prune columns from the group aggregation input:
            // - for hash-aggregation it is easy to see that it would greatly improve performance and memory
            //   (distinct agg would need to keep distinct value(s) around)
            // - for streaming, we can prune as group/aggregation breaks any prior sorted order
            int groupKeyLen = node.getGroupVars().size();
            // Streaming applies with no group keys, or with one key equal to the input's single
            // sort key. Example: grouping on ?x over input sorted on ?x is streaming; grouping on
            // ?x and ?y is not. Only the non-streaming case wraps the input in a NoOpProjection.
            boolean streaming = groupKeyLen == 0 ||
                                (groupKeyLen == 1 && node.getArg().getSortType().getSingleSortKey() == node.getGroupVars().iterator().next());
            return node.toBuilder()
                       .arg(streaming ? transform(node.getArg(), reqVars) : restrictReqVars(transform(node.getArg(), reqVars), reqVars))
                       .build();
        }

        @Override
        protected PlanNode transform(PropertyPathPlanNode pp) {
            // Only the start-node plan inside the evaluation info is rewritten, with the path's
            // assured variables required; the rest of the path node is rebuilt unchanged.
            PropertyPathPlanNode.PropertyPathPlanNodeBuilder builder = pp.toBuilder();
            PropertyPathEvaluationInfo evalInfo = pp.getEvaluationInfo();
            if (evalInfo.getPathStartNodes() != null) {
                PlanNode starts = transform(evalInfo.getPathStartNodes(), pp.getAssuredVars());
                builder = builder.evaluationInfo(evalInfo.toBuilder()
                                                         .startPattern(starts)
                                                         .build());
            }
            return builder.build();
        }

        @Override
        protected PlanNode transform(ServiceJoinPlanNode join) {
            Set<Integer> reqVars = new HashSet<>(mRequiredVars);
            // Variables shared by the argument and any service node act as join columns and are
            // kept, along with the join condition's variables.
            reqVars.addAll(Sets.intersection(join.getArg().getAllVars(),
                                             join.getServiceNodes()
                                                 .stream()
                                                 .flatMap(sn -> sn.getAllVars().stream())
                                                 .collect(Collectors.toSet())));

            if (join.getJoinCondition() != null) {
                CollectVariables.vars(join.getJoinCondition(), reqVars::add);
            }
            // Every service node is visited with the same requirement set, and the cast expects
            // each visit to return a ServicePlanNode.
            return join.toBuilder()
                       .serviceNodes(join.getServiceNodes()
                                         .stream()
                                         .map(sn -> (ServicePlanNode) transform(sn, reqVars))
                                         .collect(Collectors.toList()))
                       .arg(transform(join.getArg(), reqVars))
                       .build();
        }

        @Override
        protected PlanNode transform(NaryJoinPlanNode join) {
            List<PlanNode> operands = join.getChildNodes();
            int joinKey = join.getJoinKey();
            return join.toBuilder()
                    .children(join.getChildNodes()
                            .stream()
                            .map(op -> {
                                // Per operand: the parent's needs, the n-ary join key, and any
                                // other variable of this operand that another operand also has.
                                // Example: operands {k,a,b}, {k,b}, {k,c}, key k, parent needing
                                // {c}: the first operand requires {c,k,b}, so a can be dropped.
                                Set<Integer> reqVars = new HashSet<>(mRequiredVars);
                                reqVars.add(joinKey);
                                op.getAllVars()
                                        .stream()
                                        // remove join key var
                                        .filter(var -> var != joinKey)
                                        // vars that are in at least another operand
                                        .filter(var -> operands.stream().anyMatch(other -> other != op && other.getAllVars().contains(var)))
                                        .forEach(reqVars::add);

                                return transform(op, reqVars);
                            })
                            .collect(Collectors.toList()))
                    .build();
        }
    }
}
