package com.selrobex.drasator.reasoning.stride;

import com.selrobex.drasator.plan.BinaryPlanNode;
import com.selrobex.drasator.plan.NaryPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanNodeType;
import com.selrobex.drasator.plan.PlanNodes;
import com.selrobex.drasator.plan.PropertyPathPlanNode;
import com.selrobex.drasator.plan.ScopeNode;
import com.selrobex.drasator.plan.TransformingPlanNodeVisitor;
import com.selrobex.drasator.plan.UnaryPlanNode;
import com.selrobex.drasator.plan.filter.Expression;
import com.selrobex.drasator.plan.optimizer.EmptyNodeOptimize;
import com.selrobex.drasator.plan.optimizer.OptimizingVisitor;

import java.util.function.Predicate;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trims rule bodies by dropping scope branches that an existing node subsumes.
 */
public final class RedundancyChecker {
    private static final Logger LOGGER = LoggerFactory.getLogger(RedundancyChecker.class);
    private static final OptimizingVisitor EMPTY_NODE_OPTIMIZER = new EmptyNodeOptimize.Visitor();
    private final SubsumptionChecker subsumptionChecker;

    public RedundancyChecker(SubsumptionChecker subsumptionChecker) {
        this.subsumptionChecker = subsumptionChecker;
    }

    /**
     * Remove (nearly) all redundancies from inputNode compared to existingNodes and return the result
     * Redundancies will be removed if at least one of the existingNode subsumes the input node
     * Doesn't modify the input node in any way
     *
     * An empty node means the input node is entirely redundant
     *
     * This accepts multiple {@code existingNodes} in order to cover some (not all) extra cases where the input node
     * is redundant but not subsumed by any of the {@code existingNodes} separately. At the same time this doesn't
     * produce the same result as merging all the {@code existingNodes} into a single plan node and then comparing
     * the input node against this merged node.
     *
     * The {@code scope(inputNode)} will be used as input and thus the result is also going to be a scope.
     *
     * @param inputNode the node from which we remove redundant nodes
     * @param existingNodes the nodes against which redundancy is checked
     * @return trimmed inputNode
     */
    public PlanNode removeRedundanciesFrom(PlanNode inputNode, Iterable<PlanNode> existingNodes) {
        // Wrapping in a scope lets the root itself be tested and removed as a ScopeNode.
        inputNode = PlanNodes.scopeOrNodeWrapped(inputNode);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Remove redundancies from:\n {}", RuleRenderer.render(inputNode));
        }

        for (PlanNode existingNode : existingNodes) {
            // Each existing node is checked against the result of the previous check. Once
            // everything is removed, the rest are skipped.
            inputNode = removeRedundanciesFrom(inputNode, existingNode);

            if (PlanNodes.isEmpty(inputNode)) {
                return inputNode;
            }
        }

        return inputNode;
    }

    /**
     * This method removes the scopes of inputNode whose parent is a union or a scope (or a filter or bind)
     * if they are subsumed by another rule (the existingNode).
     *
     * In reality this works only if an entire branch is subsumed by the other rule. In other words
     * if you have a conjunction (join) as the direct parent of a scope, then if one branch is subsumed but some
     * other branch is not, then the subsumed branch could be removed from the join and the remaining
     * nodes would still have to be evaluated against the db. However we cannot do that at this stage without
     * proper "variable equivalence".
     *
     * @param inputNode the node which may contain redundant subnode(s)
     * @param existingNode the existing node
     * @return a node with all redundant nodes are removed.
     */
    public PlanNode removeRedundanciesFrom(PlanNode inputNode, PlanNode existingNode) {
        Predicate<ScopeNode> redundancyChecker = node -> subsumptionChecker.isSubsumedBy(node, existingNode);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Existing node:\n {}", RuleRenderer.render(existingNode));
        }

        PlanNode simplifiedNode = removeRedundanciesFrom(inputNode, redundancyChecker);

        // The identity comparison works because nothing-removed returns the very same instance.
        if (inputNode != simplifiedNode && LOGGER.isDebugEnabled()) {
            LOGGER.debug("Non-redundant:\n {}", RuleRenderer.render(simplifiedNode));
        }

        return simplifiedNode;
    }

    private static PlanNode removeRedundanciesFrom(PlanNode theRootNode, Predicate<ScopeNode> theRedundancyChecker) {
        // Tracks whether anything was removed, so the empty-node pass and a new instance happen
        // only then.
        MutableBoolean hasRedundancy = new MutableBoolean(false);

        TransformingPlanNodeVisitor aVisitor = new TransformingPlanNodeVisitor() {
            @Override
            protected PlanNode transform(ScopeNode theNode) {
                // A subsumed scope becomes an empty node, and its children are not visited.
                if (theRedundancyChecker.test(theNode)) {
                    hasRedundancy.setTrue();
                    return PlanNodes.empty();
                }
                return super.transform(theNode);
            }

            @Override
            protected Expression transformExists(Expression theExpression) {
                // we don't recurse into the exists filters
                return theExpression;
            }

            @Override
            protected PlanNode naryTransform(NaryPlanNode theNode) {
                // Only union branches are independent. Dropping one branch of a join would change
                // the remaining conjunction.
                if (theNode.getType() == PlanNodeType.Union) {
                    return super.naryTransform(theNode);
                }

                return theNode; // we only recurse into n-ary nodes that are unions
            }

            @Override
            protected PlanNode unaryTransform(UnaryPlanNode theNode) {
                // Filter and bind wrap a single argument, so a subsumed argument can be emptied
                // through them.
                if (theNode.getType() == PlanNodeType.Filter || theNode.getType() == PlanNodeType.Bind) {
                    return super.unaryTransform(theNode);
                }
                return theNode;
            }

            @Override
            protected PlanNode binaryTransform(BinaryPlanNode theNode) {
                return theNode; // we don't recurse into the binary nodes
            }

            @Override
            protected PlanNode defaultTransform(PlanNode theNode) {
                return theNode;
            }

            @Override
            protected PlanNode transform(PropertyPathPlanNode theNode) {
                return theNode; // there is nothing to be transformed
            }
        };

        PlanNode aResult = TransformingPlanNodeVisitor.transform(theRootNode, aVisitor);

        // The empty-node optimizer propagates the emptied branches through unions and their
        // parents.
        return hasRedundancy.isTrue() ? TransformingPlanNodeVisitor.transform(aResult, EMPTY_NODE_OPTIMIZER) : theRootNode;
    }
}
