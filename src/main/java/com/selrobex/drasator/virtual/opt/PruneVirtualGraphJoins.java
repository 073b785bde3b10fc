package com.selrobex.drasator.virtual.opt;

import com.selrobex.drasator.db.DatabaseOptions;
import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.BindPlanNode;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode;
import com.selrobex.drasator.plan.JoinPlanNode.JoinNodeBuilder;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PlanUtil;
import com.selrobex.drasator.plan.ProjectionPlanNode;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ScanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.ScopeNode.ScopeNodeBuilder;
import com.selrobex.drasator.plan.ServicePlanNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.UnionPlanNode;
import com.selrobex.drasator.plan.eval.service.CoalesceServiceQueries;
import com.selrobex.drasator.plan.optimizer.EmptyNodeOptimize;
import com.selrobex.drasator.plan.optimizer.OptimizationContext;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;
import com.selrobex.drasator.plan.optimizer.OptionalOptimizer;
import com.selrobex.drasator.plan.optimizer.VisitingPlanNodeOptimizer;
import com.selrobex.drasator.virtual.opt.VariableConstraint.OrVariableConstraint;
import com.selrobex.drasator.virtual.opt.VariableConstraint.PlanVariableConstraints;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.collect.Sets;

import static com.selrobex.drasator.virtual.opt.VariableConstraint.gatherVariableConstraints;

/**
 * An optimizer that analyzes joins between different branches of the plan and prunes nodes if it can be statically determined that the join
 * would be empty.
 *
 * Before:
 * {@code (service <vg> (bgp (?x rdf:type :MyClass)) ; (service <vg> (bgp (?x :p1 ?y)) UNION <bogus> (bgp (?x :p2 ?y)))) } <br/>
 * After (IRI template variable constraints on ?x across service see that the second union branch can't be part of a join):
 * {@code (service <vg> (bgp (?x rdf:type :MyClass)) ; (service <vg> (bgp (?x :p1 ?y)))) }
 *
 * <p>
 *     Sometimes the effect of pruning a node can't be detected without using variable constraints from multiple services that are coalesced
 *     later in the plan during optimization.
 *     Unions can be very sensitive to par of that, so in order to avoid too many unions the optimizer will try to coalesce services early
 *     in the non-blocking plan and use pruning results from them.
 *     It the result makes pruning possible with the new info and there is something to coalesce with after that the optimizer will run again.
 *     In worst case scenario it will execute as many times as the longest sequence of nested services in a plan.
 * </p>
 *
 * <p>
 *     Pruning is skipped for plans with no services.
 * </p>
 */
@OptionalOptimizer
public class PruneVirtualGraphJoins extends VisitingPlanNodeOptimizer {

    /**
     * Safety mechanism to prevent this algorithm going into an infinite loop.
     * Hard to imagine a plan having more than 20 nested services.
     */
    private static final int ITERATION_LIMIT = 20;

    private static final Logger LOGGER = LoggerFactory.getLogger(PruneVirtualGraphJoins.class);

    public static final String VIRTUAL_PRUNE_JOINS= "virtual.prune.joins";

    @Override
    protected OptimizingVisitor createOptimizingVisitor(OptimizationContext theContext) {
        // Include templates are OR-ed, since a local subject may match any one of them. reduce has
        // no identity, so a single template stays as is, and an empty option list falls back to
        // UNCONSTRAINED.
        VariableConstraint localIncludeConstraint = theContext.getConnection()
                .getConnectionProperties()
                .get(DatabaseOptions.LOCAL_IRI_TEMPLATE_INCLUDES.asOption())
                .stream()
                .<VariableConstraint>map(VariableConstraint.TermMapVariableConstraint::createFromTemplateString)
                .reduce((first, second) -> VariableConstraint.or(first, second))
                .orElse(VariableConstraint.Unconstrained.UNCONSTRAINED);
        // Exclude templates are AND-ed starting from UNCONSTRAINED, so an empty list leaves the
        // local subject unconstrained. Every exclusion must hold at once.
        VariableConstraint localExcludeConstraint = theContext.getConnection()
                .getConnectionProperties()
                .get(DatabaseOptions.LOCAL_IRI_TEMPLATE_EXCLUDES.asOption())
                .stream()
                .<VariableConstraint>map(VariableConstraint.NegativeTermMapVariableConstraint::createFromTemplateString)
                .reduce(VariableConstraint.Unconstrained.UNCONSTRAINED, (first, second) -> VariableConstraint.and(first, second));
        VariableConstraint localSubjectConstraint = VariableConstraint.and(localIncludeConstraint, localExcludeConstraint);
        // An unsatisfiable combination is only logged. The constraint is still passed on, and the
        // later checks treat local scans as unable to bind anything.
        if (!localSubjectConstraint.satisfiable()) {
            LOGGER.info("Local scans excluded due to conflicting constraints in " + DatabaseOptions.LOCAL_IRI_TEMPLATE_INCLUDES.getName() + " and " + DatabaseOptions.LOCAL_IRI_TEMPLATE_EXCLUDES.getName());
        }
        // The plan's variable-name lookup is used only to render variable ids in log messages.
        return new IterativePruning(theContext, theContext.getPlanVarInfo()::getName, localSubjectConstraint);
    }

    @Override
    public String name() {
        return VIRTUAL_PRUNE_JOINS;
    }

    /**
     * A class to prune the plan repeatedly if services are being coalesced.
     */
    private static class IterativePruning extends OptimizingVisitor {

        /* Optimization context for services merges */
        private final OptimizationContext mOptCtx;

        private final Function<Integer, String> mGetVarName;

        /**
         * Constraints on variables if a VG subject is a local resource. It's safe to add these constraints during all of the checks because
         * for a local IRI a join across services is possible and so if scans can be pruned there is no way to end up in an empty result.
         * This constraint may contain a conjunction of disjunctions because local IRI may match at most one constraint.
         */
        private final VariableConstraint mLocalSubjectConstraint;

        /* Modifiable constraints of the current plan subtree */
        private final PlanVariableConstraints mPlanConstraints = new PlanVariableConstraints();

        private IterativePruning(OptimizationContext theOptCtx, Function<Integer, String> theGetVarName,
                                 VariableConstraint theLocalSubjectConstraint) {
            super();
            mOptCtx = theOptCtx;
            mGetVarName = theGetVarName;
            mLocalSubjectConstraint = theLocalSubjectConstraint;
        }

        @Override
        protected PlanNode unaryTransform(UnaryPlanNode theNode) {
            return defaultTransform(theNode);
        }

        @Override
        protected PlanNode binaryTransform(BinaryPlanNode theNode) {
            return defaultTransform(theNode);
        }

        @Override
        protected PlanNode naryTransform(NaryPlanNode theNode) {
            return defaultTransform(theNode);
        }

        @Override
        protected PlanNode transform(JoinPlanNode join) {
            // force pruning of all joins and combine it with service coalescing
            // filters, unions etc. may be ommited in the process, adding them would cause infinite recursion
            return defaultTransform(join);
        }

        @Override
        protected PlanNode transform(ScopeNode theNode) {
            return defaultTransform(theNode);
        }

        @Override
        protected PlanNode defaultTransform(PlanNode theNode) {
            int iterations = 0;
            // The service check and the iteration both work on the unwrapped node. The early
            // return below gives back this unwrapped node, not theNode.
            PlanNode beforeTransformation = PlanNodes.nodeOrScopeUnwrapped(theNode);
            if (PlanNodes.find(beforeTransformation, PlanNodes.is(ServicePlanNode.class)).isEmpty()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("No services in plan. Skipping iterative pruning of VG joins for plan:\n{}", PlanUtil.toString(theNode));
                }
                return beforeTransformation;
            }
            // Every plan fed into a pass is remembered. The loop ends as soon as a pass yields one
            // of them again, either unchanged or cycling back. This depends on PlanNode equality
            // and hashing.
            Set<PlanNode> priorTransformations = new HashSet<>();
            PlanNode coalesced;
            while (true) {
                priorTransformations.add(beforeTransformation);
                PlanNode pruned = TransformingPlanNodeVisitor.transform(beforeTransformation, new GatherConstraintsAndPrune());
                // mPlanConstraints is filled during the traversal above. If it is still empty, the
                // original node is returned with its wrapping intact.
                if (mPlanConstraints.isEmpty()) {
                    // no constraints have been gathered, return the original plan
                    return theNode;
                }
                // The pruning visitors leave EMPTY placeholders behind. They are folded away
                // first, so that coalescing sees the reduced plan and does not merge services that
                // were pruned.
                PlanNode emptyOptimized = TransformingPlanNodeVisitor.transform(pruned, new EmptyNodeOptimize.Visitor());
                // Virtual-graph services are coalesced before generic services. A newly merged
                // service can expose constraints that allow more pruning on the next pass.
                PlanNode coalescedVirtual = TransformingPlanNodeVisitor.transform(emptyOptimized, new CoalesceVirtualServiceQueries.Visitor(mOptCtx));
                coalesced = TransformingPlanNodeVisitor.transform(coalescedVirtual, new CoalesceServiceQueries.Visitor(mOptCtx));
                // On a repeat, beforeTransformation is returned rather than coalesced. When
                // nothing changed, the two are equal anyway.
                if (priorTransformations.contains(coalesced)) {
                    break;
                }
                // This is a post-increment against a strict limit. The check sees 0..20 without
                // stopping and breaks when it reads 21, which is the 22nd pass. The result of that
                // pass is then discarded in favor of its input.
                if (iterations++ > ITERATION_LIMIT) {
                    LOGGER.warn("Iteration limit reached. Initial plan:\n{}\nCurrent plan:{}", PlanUtil.toString(theNode), PlanUtil.toString(coalesced));
                    break;
                }
                beforeTransformation = coalesced;
            }
            return beforeTransformation;
        }

        /**
         * A one-time plan traversal bottom-up. It removes all services and scans that have conflicting variable constraints.
         * Constraints are cached in {@linkplain #mPlanConstraints}.
         */
        private class GatherConstraintsAndPrune extends OptimizingVisitor {

            @Override
            protected PlanNode transform(ScopeNode theNode) {
                // super.transform runs first, so nested scopes are pruned bottom-up before this
                // scope gathers constraints. The result is rewrapped because the children's
                // transform may have unwrapped the scope.
                theNode = PlanNodes.scopeOrNodeWrapped(super.transform(theNode));
                // collect also unions, optionals, filters etc. to propagate information down and across federation scopes
                gatherVariableConstraints(theNode, mPlanConstraints, mLocalSubjectConstraint);
                Map<Integer, VariableConstraint> varConstraints = mPlanConstraints.constraints(theNode);
                // One unsatisfiable variable is enough to make the whole scope empty. No
                // branch-level pruning is attempted in that case.
                if (!varConstraints.values().stream().allMatch(VariableConstraint::satisfiable)) {
                    /*
                     * Bindings from a scope have to be consistent accross all its nodes and this is an equivalent of a join because every
                     * variable shared by two subqueries has to be bound to exactly the same term and IRI template constraints have to
                     * conform to that.
                     *
                     * Note: Shared variable constraints do not have to come from the same predicate mapping. An example of such situation:
                     * SELECT * {
                     *   ?x :c1 ?y1 . ?y1 :c2 ?y2 . ?y2 :c3 ?y3 ...
                     *   ~
                     *   { ?x :c1 ?z1 } UNION { { ?z1 :c2 ?z2 } UNION { { ?z2 :c3 ?z3 } UNION ... } }
                     * }
                     */
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("The following set of constraints is incompatible: " + mPlanConstraints);
                    }
                    return createEmpty();
                }
                // With satisfiable constraints, the scope's gathered constraints drive a top-down
                // pass that removes individual scans and services.
                return transform(theNode, new PruneUnsatisfiableNodes(varConstraints));
            }

            @Override
            protected PlanNode transform(JoinPlanNode join) {
                // collect also unions, optionals, filters etc. to propagate information down and across federation scopes
                gatherVariableConstraints(join, mPlanConstraints, mLocalSubjectConstraint);
                // Unlike scopes, a join is not first visited bottom-up by this visitor, and an
                // unsatisfiable constraint does not empty it here. The nested pass does all the
                // pruning of its subtree.
                Map<Integer, VariableConstraint> varConstraints = mPlanConstraints.constraints(join);
                return transform(join, new PruneUnsatisfiableNodes(varConstraints));
            }
        }

        /**
         * A top-down plan traversal. It collects variable constraints and optimizes unions that have a distributed structure. It does not
         * eliminate empty nodes from the plan completely (it stops with {@code ... EMPTY}) so they should be removed separately.
         */
        private class PruneUnsatisfiableNodes extends TransformingPlanNodeVisitor {

            /**
             * Constraints on variables due to surrounding joins or an empty node/string set below fork nodes. Possible types of constraints:
             *  <ul><li>template or rr:class</li>
             *      <li>concrete IRI</li>
             *      <li>DISJUNCTION of any of the above (union due to typing and optionals that can't be pruned)</li>
             */
            private final Map<Integer, VariableConstraint> mJoinConstraints;

            /**
             * @param theJoinConstraints Node variable constraints from plan subtree nodes that are a source of joins or optionals.
             *                           May grow and become a disjunction when a fork in a syntax tree is reached.
             */
            private PruneUnsatisfiableNodes(Map<Integer, VariableConstraint> theJoinConstraints) {
                mJoinConstraints = theJoinConstraints;
            }

            @Override
            protected PlanNode defaultTransform(PlanNode theNode) {
                // Node kinds that are not overridden below are returned untouched. Pruning never
                // descends into them.
                return theNode;
            }

            @Override
            protected PlanNode unaryTransform(UnaryPlanNode theNode) {
                return theNode;
            }

            @Override
            protected PlanNode binaryTransform(BinaryPlanNode theNode) {
                return theNode;
            }

            @Override
            protected PlanNode naryTransform(NaryPlanNode theNode) {
                return theNode;
            }

            @Override
            protected PlanNode transform(PropertyPathPlanNode theNode) {
                return super.transform(theNode);
            }

            @Override
            protected PlanNode transform(FilterPlanNode theNode) {
                // Filter, bind, union and projection call the base unary/nary transform directly.
                // The local overrides above would stop descent.
                return super.unaryTransform(theNode);
            }

            @Override
            protected PlanNode transform(BindPlanNode theNode) {
                return super.unaryTransform(theNode);
            }

            @Override
            protected PlanNode transform(UnionPlanNode theNode) {
                return super.naryTransform(theNode);
            }

            @Override
            protected PlanNode transform(ProjectionPlanNode theNode) {
                return super.unaryTransform(theNode);
            }

                @Override
            protected PlanNode transform(ScopeNode theNode) {
                // prune unions and optionals
                PlanNode transformed = super.naryTransform(theNode);
                // A union that was pruned down to a single branch can come back as a non-scope
                // node. There is nothing left to distribute then.
                if (!(transformed instanceof ScopeNode)) {
                    // pruning a union has unwrapped the scope
                    return transformed;
                }
                ScopeNodeBuilder newScope = ((ScopeNode)transformed).toBuilder();
                // TODO optimize visiting
                // search the space of all join pairs
                for (PlanNode n1 : newScope.getAllNodes()) {
                    for (PlanNode n2 : newScope.getAllNodes()) {
                        if (n1 == n2 || n1.getType() != PlanNodeType.Union || n2.getType() != PlanNodeType.Union) {
                            continue;
                        }
                        UnionPlanNode union1 = (UnionPlanNode) n1;
                        UnionPlanNode union2 = (UnionPlanNode) n2;
                        Map<Integer, VariableConstraint> n1Constraints = mPlanConstraints.constraints(n1);
                        Map<Integer, VariableConstraint> n2Constraints = mPlanConstraints.constraints(n2);
                        Set<Integer> sharedVars = Sets.intersection(n1Constraints.keySet(), n2Constraints.keySet());
                        for (Integer v : sharedVars) {
                            VariableConstraint n1Vc = n1Constraints.get(v);
                            VariableConstraint n2Vc = n2Constraints.get(v);

                            // check if joining unions
                            if (!(n1Vc instanceof OrVariableConstraint) || !(n2Vc instanceof OrVariableConstraint)) {
                                continue;
                            }

                            OrVariableConstraint n1VcOr = (OrVariableConstraint) n1Vc;
                            OrVariableConstraint n2VcOr = (OrVariableConstraint) n2Vc;

                            Set<VariableConstraint> constraintsUnion = Sets.union(n1VcOr.mConstraints, n2VcOr.mConstraints);
                            // check if the unions can contain duplicates of the same variable constraint
                            if (!constraintsUnion.stream().allMatch(c -> n1VcOr.mConstraints.stream().filter(disj -> disj.canBindSameTerm(c)).count() <= 1
                                                                    && n2VcOr.mConstraints.stream().filter(disj -> disj.canBindSameTerm(c)).count() <= 1)) {
                                continue;
                            }

                            // distribute the join for each constraint across both branches
                            Set<PlanNode> newUnion = new HashSet<>();
                            for (VariableConstraint pruningConstraint : constraintsUnion) {
                                /* Note: constraints(union) is union(constraints()). Plan union node is union(MAX()), while VariableConstraints is union(MIN())
                                 * TODO prove that this is intended behavior
                                 */
                                Function<UnionPlanNode, PlanNode> filterUnion = (u) -> PlanNodes.unionReduced(u.getChildNodes().stream()
                                        .filter(n -> mPlanConstraints.constraint(n, v).canBindSameTerm(pruningConstraint))
                                        .collect(Collectors.toList()));
                                newUnion.add(PlanNodes.scopeOf(filterUnion.apply(union1), filterUnion.apply(union2)));
                            }

                            // Both unions leave the scope, and one union of the distributed joins
                            // takes their place. The other scope members are still joined with it.
                            newScope.removeJoin(n1);
                            newScope.removeJoin(n2);
                            PlanNode replacement = PlanNodes.unionReduced(newUnion);
                            newScope.join(replacement);
                            if (LOGGER.isDebugEnabled()) {
                                BiFunction<VariableConstraint, PlanNode, String> message = (vc, n) -> "Constraints(" + mGetVarName.apply(v) + ")=" + vc + ". Plan=\n" + PlanUtil.toString(n);
                                LOGGER.debug("Distributing join across unions. Union 1: " + message.apply(n1Vc, union1) + "\n"
                                             + "Union 2: " + message.apply(n2Vc, union2) + "\n"
                                             + "Result:\n" + PlanUtil.toString(replacement));
                            }
                            return newScope.build();
                        }
                    }
                }
                return newScope.build();
            }

            @Override
            protected PlanNode transform(JoinPlanNode theNode) {
                PlanNode transformed;
                // In an optional, the left side is pruned with the surrounding join constraints.
                // The right side uses the surrounding constraints on variables this node
                // constrains, plus its own constraints on variables the left leaves unconstrained.
                if (theNode.isOuter()) {
                    JoinNodeBuilder aBuilder = theNode.toBuilder();
                    aBuilder.left(transform(theNode.getLeft(), this));
                    Map<Integer, VariableConstraint> rhsConstraints = Stream.concat(
                            mJoinConstraints.entrySet().stream()
                                .filter(e -> mPlanConstraints.constraints(theNode).getOrDefault(e.getKey(), VariableConstraint.Unconstrained.UNCONSTRAINED) != VariableConstraint.Unconstrained.UNCONSTRAINED),
                            mPlanConstraints.constraints(theNode.getRight()).entrySet().stream()
                                .filter(e -> mPlanConstraints.constraints(theNode.getLeft()).getOrDefault(e.getKey(), VariableConstraint.Unconstrained.UNCONSTRAINED) == VariableConstraint.Unconstrained.UNCONSTRAINED))
                        .collect(Collectors.toMap(
                                Map.Entry::getKey, Map.Entry::getValue, (first, second) -> {
                                    // A key from both streams means a variable was constrained on
                                    // both the left and the right. The conflict is logged, and
                                    // with assertions off the two are kept as a disjunction.
                                    assert false : "Variable constraints not gathered properly.";
                                    LOGGER.warn("Contradicting constraints on variables when pruning joins in RHS of optional");
                                    return new OrVariableConstraint(Set.of(first, second));
                                }));
                    aBuilder.right(transform(theNode.getRight(), new PruneUnsatisfiableNodes(rhsConstraints)));
                    transformed = aBuilder.build();
                }
                else {
                    transformed = super.binaryTransform(theNode);
                }

                if (mEmpty) {
                    transformed = transform(transformed, new EmptyNodeOptimize.Visitor());
                }

                // distribute joins over unions on both sides
                // only one side, union on the right pruned by variable constraints
                if (!(transformed instanceof JoinPlanNode)) {
                    return transformed;
                }
                JoinPlanNode newJoin = (JoinPlanNode) transformed;

                // Only the right side is a union. Its branches are filtered against the left
                // side's constraints for each shared variable.
                if (newJoin.getLeft().getType() != PlanNodeType.Union
                        && newJoin.getRight().getType() == PlanNodeType.Union) {
                    UnionPlanNode rhsUnion = (UnionPlanNode) newJoin.getRight();
                    /* Note: constraints(union) is union(constraints()). Plan union node is union(MAX()), while VariableConstraints is union(MIN())
                     * TODO prove that this is intended behavior
                     */
                    Map<Integer, VariableConstraint> rhsConstraints = mPlanConstraints.constraints(rhsUnion);
                    Map<Integer, VariableConstraint> lhsConstraints = mPlanConstraints.constraints(newJoin.getLeft());
                    Set<Integer> sharedVars = Sets.intersection(rhsConstraints.keySet(), lhsConstraints.keySet());
                    Set<PlanNode> newUnionPlanNodes = new HashSet<>(rhsUnion.getChildNodes());
                    for (Integer v : sharedVars) {
                        if (newUnionPlanNodes.isEmpty()) {
                            // no point checking if all union branches have been pruned
                            break;
                        }

                        VariableConstraint rhsVarConstraint = rhsConstraints.get(v);
                        VariableConstraint lhsVarConstraint = lhsConstraints.get(v);
                        // This is a break, not a continue, so the first non-disjunctive shared
                        // variable also ends the checks for the remaining variables.
                        if (!(rhsVarConstraint instanceof OrVariableConstraint)) {
                            // no point checking if single union branch has been pruned
                            // all branches could have had the same var constraint and any further pruning would be futile
                            // TODO prove that the previous comment is an intended behavior, it does not match the code
                            // rhsVarConstraint could have been an AND.
                            break;
                        }

                        OrVariableConstraint rhsVarConstraintOr = (OrVariableConstraint) rhsVarConstraint;
                        // Branches are filtered only when at least one disjunct conflicts with the
                        // left constraint. A fully compatible union is kept whole.
                        if (rhsVarConstraintOr.mConstraints.stream().anyMatch(c -> !c.canBindSameTerm(lhsVarConstraint))) {
                            // retain only union branches that match the right constraint
                            newUnionPlanNodes.removeAll(newUnionPlanNodes.stream()
                                    .filter(n -> !mPlanConstraints.constraint(n, v).canBindSameTerm(lhsVarConstraint))
                                    .collect(Collectors.toSet()));
                        }
                    }

                    // If every right branch is pruned, an optional keeps its left side, because
                    // the optional part just binds nothing. An inner join becomes empty.
                    return newUnionPlanNodes.isEmpty()
                            ? ((newJoin.isOuter()) ? newJoin.getLeft() : createEmpty())
                            : newJoin.toBuilder().left(newJoin.getLeft()).right(PlanNodes.unionReduced(newUnionPlanNodes)).build();
                }

                // A left-side union is distributed first into one join per left branch. Pruning
                // then removes whole joins whose left branch conflicts with the right side. With
                // no shared variables, every distributed join is kept.
                if (newJoin.getLeft().getType() == PlanNodeType.Union
                        && newJoin.getRight().getType() != PlanNodeType.Union) {
                    UnionPlanNode lhsUnion = (UnionPlanNode) newJoin.getLeft();
                    /* Note: constraints(union) is union(constraints()). Plan union node is union(MAX()), while VariableConstraints is union(MIN())
                     * TODO prove that this is intended behavior
                     */
                    Map<Integer, VariableConstraint> lhsConstraints = mPlanConstraints.constraints(lhsUnion);
                    Map<Integer, VariableConstraint> rhsConstraints = mPlanConstraints.constraints(newJoin.getRight());

                    Set<Integer> sharedVars = Sets.intersection(lhsConstraints.keySet(), rhsConstraints.keySet());
                    Set<JoinPlanNode> distributed = lhsUnion.getChildNodes()
                                                            .stream()
                                                            .map(n -> newJoin.toBuilder().left(n).right(newJoin.getRight()).build())
                                                            .collect(Collectors.toSet());
                    Set<PlanNode> retainedLHS = new HashSet<>();
                    for (Integer v : sharedVars) {
                        // This is checked at the start of each variable. Emptiness reached on the
                        // last variable is caught instead by reducing an empty set below.
                        if (distributed.isEmpty() && retainedLHS.isEmpty()) {
                            // get out early if everything has been pruned
                            return createEmpty();
                        }
                        VariableConstraint lhsVarConstraint = lhsConstraints.get(v);
                        VariableConstraint rhsVarConstraint = rhsConstraints.get(v);
                        // As above, the first non-disjunctive variable ends all checks.
                        if (!(lhsVarConstraint instanceof OrVariableConstraint)) {
                            // no point checking further
                            // TODO prove and comment why
                            break;
                        }
                        OrVariableConstraint lhsVarConstraintOr = (OrVariableConstraint) lhsVarConstraint;
                        if (lhsVarConstraintOr.mConstraints.stream().anyMatch(c -> !c.canBindSameTerm(rhsVarConstraint))) {
                            // In an outer join, a removed join's left branch is kept on its own.
                            // Its solutions survive without the optional bindings.
                            distributed.removeAll(distributed.stream()
                                    .filter(n -> !mPlanConstraints.constraint(n.getLeft(), v).canBindSameTerm(rhsVarConstraint))
                                    .peek(n -> {
                                        // in an outer join dropping an union branch may not drop a solution but cause absence of some vars
                                        // it's safe to assume that the LHS will never be pruned because LHS binds the same IRIs or none
                                        if (newJoin.isOuter()) {
                                            retainedLHS.add(n.getLeft());
                                        }
                                    }).collect(Collectors.toSet()));
                        }
                    }
                    // The result is the union of the surviving joins and the standalone left
                    // branches. Equal nodes merge because both are sets.
                    return PlanNodes.unionReduced(Sets.union(distributed, retainedLHS));
                }

                if (newJoin.getLeft().getType() == PlanNodeType.Union
                        && newJoin.getRight().getType() == PlanNodeType.Union) {
                    UnionPlanNode lhsUnion = (UnionPlanNode) newJoin.getLeft();
                    // Sized to the number of left branches, one distributed join per branch.
                    Set<PlanNode> distributedJoin = new HashSet<>(lhsUnion.getChildNodes().size());
                    for (PlanNode leftChild : lhsUnion.getChildNodes()) {
                        PlanNode newNode = newJoin.toBuilder().left(leftChild).right(newJoin.getRight()).build();
                        // prune new branches
                        distributedJoin.add(transform(newNode, this));
                    }
                    return PlanNodes.unionReduced(distributedJoin);
                }

                return newJoin;
            }

            @Override
            protected PlanNode transform(ScanNode theNode) {
                return pruneIfPossible(theNode);
            }

            @Override
            protected PlanNode transform(ServicePlanNode theNode) {
                return pruneIfPossible(theNode);
            }

            /**
             * A scan or service is emptied if any of its variables has a constraint that cannot
             * bind the same term as the surrounding join constraint. Variables the join does not
             * constrain are compared with UNCONSTRAINED.
             */
            private PlanNode pruneIfPossible(PlanNode theNode) {
                List<ConstraintPair> unsatisfiableConstraints = mPlanConstraints.constraints(theNode).entrySet().stream()
                        .map(e -> new ConstraintPair(
                                e.getKey(),
                                e.getValue(),
                                mJoinConstraints.getOrDefault(e.getKey(), VariableConstraint.Unconstrained.UNCONSTRAINED)
                        ))
                        .filter(c -> !c.nodeConstraint.canBindSameTerm(c.joinConstraint))
                        .collect(Collectors.toList());

                if (!unsatisfiableConstraints.isEmpty()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Unsatisfiable variable constraints for plan node:\n" + PlanUtil.toString(theNode)
                                + "\nConstraints:\n" + Joiner.on("\n").join(unsatisfiableConstraints));
                    }
                    return PlanNodes.empty();
                }
                return theNode;
            }

            /**
             * Holds one conflicting variable with both of its constraints, only for the debug
             * message.
             */
            class ConstraintPair{
                final int var;
                final VariableConstraint nodeConstraint;
                final VariableConstraint joinConstraint;

                ConstraintPair(int theVar, VariableConstraint theNodeConstraint, VariableConstraint theJoinConstraint) {
                    var = theVar;
                    nodeConstraint = theNodeConstraint;
                    joinConstraint = theJoinConstraint;
                }

                @Override
                public String toString() {
                    return "Variable ?" + mGetVarName.apply(var)
                            + " is constrained in this node to " + nodeConstraint
                            + " and in the join to " + joinConstraint;
                }
            }
        }
    }
}
