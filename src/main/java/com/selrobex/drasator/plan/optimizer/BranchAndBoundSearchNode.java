package com.selrobex.drasator.plan.optimizer;

import com.selrobex.common.base.Copyable;
import com.selrobex.drasator.plan.FilterPlanNode;
import com.selrobex.drasator.plan.PlanNode;
import com.selrobex.drasator.plan.PlanVarInfo;

import java.util.Comparator;

/**
 * State of the branch-and-bound plan search: the operators not yet combined and the filters not
 * yet applied. A node is finished when one operator and no filters remain. getCost is what the
 * partial plan costs so far, and getCostLowerBound is an estimate that cannot be undercut by
 * finishing the plan, which lets the search prune branches.
 */
public interface BranchAndBoundSearchNode extends Copyable<BranchAndBoundSearchNode> {
    /**
     * Returns operators which cannot be wrapped into a plan node. When the number of operators is 1 and number of
     * remaining filters is 0 it means that the search is done (see done() method)
     * @return list of operators left to be wrapped into plan nodes
     */
    PlanNode[] getOperators();

    /**
     * Returns filters which have not been applied yet.
     * @return filters which have not been yet pushed down to operators
     */
    FilterPlanNode[] getFilters();

    /**
     * Return the estimated lower bound costs. It breaks up the current plan into
     * scans and other computationally expensive operators such as join, sort.
     * The bound assumes that are no side effects when executing the remaining operators
     * and the lower bound is result of cost(scans)
     */
    double getCostLowerBound();


    /**
     * Estimate cost of executing the current partial plan, but does not make an attempt to estimate cardinality of the
     * result set.
     * @return cost to execute the current partial plan
     */
    double getCost();

    /**
     * Returns the search depth of the current node. In other words
     * it returns the maximum number of wrapper nodes between
     * this node and a leaf node.
     * @return depth of the search node.
     */
    int getDepth();

    /**
     * Returns the actual physical plan corresponding to this node
     * @return PlanNode representing the node or null if the plan can't be generated yet
     */
    PlanNode getPlanNode();

    /**
     * Can finish the search when there is only one operator left and no filters (all filters
     * have been pushed). Then generate the final physical plan and return it as final node.
     * @return true if the search is finished
     */
    boolean done();

    /*
       Updates estimated cost of the plan.
       The method can be overridden to updates costs in a more efficient way. The inherited
       version uses a for loop to add up the costs of all sub-plans.
     */
    void updateCosts();

    /**
     * Compares two search nodes first using the provided comparator and then using the irreducible cost.
     * Useful for search trees to order the search nodes.
     *
     * @param theNode node to compare with
     * @param theStrategy search strategy to use to order the search nodes
     * @param theVarInfo used to print debug information
     *
     * @return result for comparison
     */
    int compare(BranchAndBoundSearchNode theNode, Comparator<BranchAndBoundSearchNode> theStrategy, PlanVarInfo theVarInfo);

    /**
     * Compare two search nodes only based on cost of irreducible section of the plan. This is useful to check
     * if this node contains the lowest cost estimation for a plan, and since bound and subtree nodes
     * are ordered based on the base plan cost, you do not want to freeze a path if it is only driven by the initial
     * costs, in the expense of other potentially better paths.
     *
     * @param theVarInfo used to print debug information
     *
     * @return result for comparison
     */
    int forceCompare(PlanVarInfo theVarInfo);
}
