package com.selrobex.drasator.plan.optimizer;

/**
 * Collection of explored search nodes in branch and bound search for optimal solutions.
 */
interface ExploredSearchNodes {

    long size();

    void enforceSizeLimit(final long theLimit);

    BranchAndBoundSearchNode lookup(BranchAndBoundSearchNode theNode);

    BranchAndBoundSearchNode add(BranchAndBoundSearchNode theNode);

    void clear();

    /**
     * Records the current size, which getMark returns later.
     */
    void markSize();

    long getMark();

    int getFilterCount();

    BranchAndBoundSearchNode getBestUnfilteredNode();

    void setBestUnfilteredNode(BranchAndBoundSearchNode theNode);
}
