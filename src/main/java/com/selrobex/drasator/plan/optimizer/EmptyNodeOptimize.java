/*
 * Propagates empty results upward through a plan, replacing any node whose result must be empty
 * because an input it depends on is empty. The visitor transforms children first and then checks
 * their types for PlanNodeType.Empty. Emptiness found at a leaf, such as a values node with no
 * bindings, therefore travels up through unary operators, joins, unions, paths and service bodies.
 * Outer joins, unions with non-empty branches and property paths with a zero minimum length stop
 * the propagation, because they can still produce rows.
 */
package com.selrobex.drasator.plan.optimizer;

import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.DistinctPlanNode;
import com.selrobex.drasator.plan.EmptyNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.HintNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.OrderPlanNode;
import com.selrobex.drasator.plan.PathPlanNode;
import com.selrobex.drasator.plan.PatternPathTerminal;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ReasoningPlanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.ServiceTranslationResultPlanNode;
import com.selrobex.drasator.plan.SlicePlanNode;
import com.selrobex.drasator.plan.SortPlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnaryPlanNodeBuilder;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.ValuesPlanNode;
import com.selrobex.drasator.plan.eval.service.PlanNodeBodyServiceQuery;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;

import java.util.Collections;
import java.util.List;

@OptionalOptimizer
public final class EmptyNodeOptimize extends VisitingPlanNodeOptimizer {

    public static final String NAME = "empty.propagate";

    @Override
    public String name() {
        return NAME;
    }

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        return new Visitor();
    }

    public static final class Visitor extends OptimizingVisitor {

        /**
         * Replaces the translation result with its transformed argument.
         */
        @Override
        protected PlanNode transform(final ServiceTranslationResultPlanNode theNode) {
            return super.transformChild(theNode.getArg());
        }

        /**
         * We should not run downstream optimizations on these nodes.
         */
        @Override
        protected List<PlanNodeOptimizer> getDownstreamOptimizers() {
            return Collections.emptyList();
        }

        @Override
        protected PlanNode transform(ScopeNode theScope) {
            // The builder keeps the scope's other settings but none of its nodes; each child is
            // re-added after it is transformed.
            ScopeNode.ScopeNodeBuilder builder = theScope.toBuilder().clearNodes();
            for (PlanNode node : theScope.getAllNodes()) {
                // The test is on the child before it is transformed. The first EmptyNode found is
                // returned as the result of the whole scope, and children already added to the
                // builder are dropped.
                if (node instanceof EmptyNode) {
                    // joining with an empty node yields an empty result
                    return node;
                }
                builder.join(transform(node, this));
            }
            return builder.build();
        }

        @Override
        public PlanNode transform(JoinPlanNode theNode) {
            JoinPlanNode.JoinNodeBuilder aBuilder = theNode.toBuilder();

            // Transforms both children into the builder, so the checks below see the transformed
            // sides.
            super.binaryVisit(theNode, aBuilder);

            // An empty left side empties the join whatever its kind.
            if (aBuilder.getLeft().getType() == PlanNodeType.Empty) {
                return PlanNodes.empty();
            }

            if (aBuilder.getRight().getType() == PlanNodeType.Empty) {
                // With an empty right side, an outer join keeps every left row with the right
                // variables unbound, so it reduces to its left child. An inner join has nothing to
                // match and becomes empty.
                return aBuilder.isOuter() ? aBuilder.getLeft() : PlanNodes.empty();
            }

            return aBuilder.build();
        }

        @Override
        protected PlanNode transform(ValuesPlanNode theNode) {
            // A values node with no binding rows produces nothing and is replaced by the result of
            // createEmpty().
            return theNode.getBindings().isEmpty() ? createEmpty() : theNode;
        }

        @Override
        protected PlanNode pathVisit(PathPlanNode theOldNode, PathPlanNode.PathPlanNodeBuilder theBuilder) {
            // Transforms the path subplan and stores it in the builder; the node returned is that
            // transformed subplan.
            PlanNode path = TransformingPlanNodeVisitor.transform(theOldNode.getPath(), this);

            theBuilder.path(path);

            return path;
        }

        @Override
        protected PlanNode transform(PathPlanNode theNode) {
            // The base transform can return a node other than a path, which is passed through
            // without the checks below.
            PlanNode transformed = super.transform(theNode);
            if (transformed.getType() != PlanNodeType.Path) {
                return transformed;
            }
            PathPlanNode pathNode = (PathPlanNode) transformed;
            // The path is empty if its subplan is empty, or if either end is a pattern terminal
            // whose pattern plan is empty.
            if (pathNode.getPath().getType() == PlanNodeType.Empty // the path results in an empty result set
                    // there is an empty pattern defined in ends
                    || (pathNode.getPathStart() instanceof PatternPathTerminal
                    && ((PatternPathTerminal) pathNode.getPathStart()).getPattern().getType() == PlanNodeType.Empty)
                    || (pathNode.getPathEnd() instanceof PatternPathTerminal
                    && ((PatternPathTerminal) pathNode.getPathEnd()).getPattern().getType() == PlanNodeType.Empty)) {
                return PlanNodes.empty();
            }
            return transformed;
        }

        @Override
        public PlanNode transform(UnionPlanNode theNode) {
            // Each branch is transformed and the empty ones are dropped, since they add no rows.
            // For example, a union of A, an empty node and B keeps only A and B.
            PlanNode[] children = theNode.getChildNodes()
                                         .stream()
                                         .map(n -> transform(n, this))
                                         .filter(n -> n.getType() != PlanNodeType.Empty)
                                         .toArray(PlanNode[]::new);

            switch (children.length) {
                case 0:
                    return PlanNodes.empty();
                case 1:
                    // A single surviving branch replaces the union, taking over the union's
                    // cardinality only when that estimate is verified.
                    return theNode.getCardinality().isVerified() ? children[0].setCardinality(theNode.getCardinality())
                                                                 : children[0];
                default: {
                    // Two or more surviving branches are rebuilt into a new union, again carrying
                    // over only a verified cardinality.
                    PlanNode node = PlanNodes.union(children);
                    return theNode.getCardinality().isVerified() ? node.setCardinality(theNode.getCardinality()) : node;
                }
            }
        }

        @Override
        protected PlanNode transform(ReasoningPlanNode n) {
            return unary(n, n.toBuilder());
        }

        @Override
        protected PlanNode transform(OrderPlanNode n) {
            return unary(n, n.toBuilder());
        }

        @Override
        protected PlanNode transform(FilterPlanNode n) {
            return unary(n, n.toBuilder());
        }

        @Override
        protected PlanNode transform(BindPlanNode n) {
            // If the argument, as returned by nodeOrScopeUnwrapped, is an EmptyNode, the bind is
            // dropped and its argument is returned untransformed.
            if (PlanNodes.nodeOrScopeUnwrapped(n.getArg()) instanceof EmptyNode) {
                return n.getArg();
            }
            return unary(n, n.toBuilder());
        }

        @Override
        protected PlanNode transform(SortPlanNode n) {
            return unary(n, n.toBuilder());
        }

        @Override
        protected PlanNode transform(ProjectionPlanNode theNode) {
            ProjectionPlanNode.ProjectionPlanNodeBuilder aBuilder = theNode.toBuilder();
            return unary(theNode, aBuilder);
        }

        @Override
        protected PlanNode transform(SlicePlanNode n) {
            return unary(n, n.toBuilder());
        }

        @Override
        protected PlanNode transform(HintNode n) {
            return unary(n, n.toBuilder());
        }

        /**
         * An empty path only makes the result empty when the minimum length is positive; with a zero minimum length
         * the zero-length matches remain.
         */
        @Override
        protected PlanNode transform(PropertyPathPlanNode theNode) {
            PlanNode aPath = TransformingPlanNodeVisitor.transform(theNode.getPath(), this);
            if (aPath.getType() == PlanNodeType.Empty && theNode.getMinLength() > 0) {
                return PlanNodes.empty();
            }
            // Returns the same node when the transform left the path subplan unchanged by
            // identity, and otherwise rebuilds it with the new subplan. An empty subplan with
            // minimum length 0 is kept in this way.
            return aPath == theNode.getPath() ? theNode : theNode.toBuilder().path(aPath).build();
        }

        @Override
        protected PlanNode transform(DistinctPlanNode theNode) {
            return unary(theNode, theNode.toBuilder());
        }

        @Override
        protected PlanNode transform(ServicePlanNode theNode) {
            // optimize the plan node body first
            PlanNode bodyTransformed = super.transform(theNode);
            // The base transform runs first; if it yields a node other than a service, that node
            // is returned as it is.
            if (bodyTransformed.getType() != PlanNodeType.Service) {
                return bodyTransformed;
            }
            ServiceQuery query = ((ServicePlanNode) bodyTransformed).getQuery();
            // For queries whose body is a plan node and a SPARQL query, this visitor transforms
            // the body again only to test it for emptiness. An empty body empties the service;
            // otherwise the node from the base transform is returned, not one carrying the newly
            // transformed body.
            if (query instanceof PlanNodeBodyServiceQuery && query.isBodySparqlQuery()) {
                PlanNode body = ((PlanNodeBodyServiceQuery) query).body();
                body = TransformingPlanNodeVisitor.transform(body, this);
                if (body.getType() == PlanNodeType.Empty) {
                    return PlanNodes.empty();
                }
            }
            return bodyTransformed;
        }

        /**
         * Shared by the unary operators above: it transforms the argument into the builder and
         * returns an empty node if the argument became empty. Otherwise it builds the updated
         * node. Filtering, sorting, slicing, projecting or deduplicating no rows still gives no
         * rows, which is why each of these operators can use this.
         */
        private PlanNode unary(UnaryPlanNode theNode, UnaryPlanNodeBuilder<?> theNodeBuilder) {
            super.unaryVisit(theNode, theNodeBuilder);

            if (theNodeBuilder.getArg().getType() == PlanNodeType.Empty) {
                return PlanNodes.empty();
            }

            return theNodeBuilder.build();
        }
    }
}
