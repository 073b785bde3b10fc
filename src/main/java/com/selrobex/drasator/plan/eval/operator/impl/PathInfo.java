package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;

import java.util.List;

import shadow.com.google.common.google.common.collect.Lists;

/**
 * Mutable POJO
 *
 */
public class PathInfo {

    private int mDepth;
    /**
     * Starts with room for two edges. setEdges later replaces this list by reference, without
     * copying it.
     */
    private List<Solution> mEdges = Lists.newArrayListWithCapacity(2);

    /**
     * Create a <code>PathInfo</code> with a given depth.
     *
     * @param theDepth the mDepth
     */
    public PathInfo(int theDepth) {
        mDepth = theDepth;
    }

    /**
     * Add an edge to the path
     * 
     * @param edge the edge to add
     * @return {@code true} if the the edge is added successfully, otherwise false
     */
    public boolean addEdge(Solution edge) {
        return mEdges.add(edge);
    }

    /**
     * Get the edges in the path
     *
     * @return the edges in the path
     */
    public List<Solution> getEdges() {
        // Returns the live list, so changes through it alter this object's equality and hash.
        return mEdges;
    }

    /**
     * Get the mDepth
     *
     * @return the mDepth
     */
    public int getDepth() {
        return mDepth;
    }

    /**
     * Set the mDepth of the path to <code>theDepth</code>
     *
     * @param theDepth the mDepth
     */
    public void setDepth(int theDepth) {
        mDepth = theDepth;

    }

    /**
     * Set the edges in the path
     * 
     * @param theEdges the edges in the path
     */
    public void setEdges(List<Solution> theEdges) {
        mEdges = theEdges;
    }

    @Override
    public int hashCode() {
        // Hashes only the edges, which stays consistent with equals because equal objects also
        // have equal edges. Changing the edges while the object sits in a hash set or map loses it
        // there.
        return mEdges.hashCode();
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj instanceof PathInfo) {
            PathInfo aInfo = (PathInfo) obj;
            return mDepth == aInfo.mDepth && mEdges.equals(aInfo.mEdges);
        }

        // Any non-PathInfo falls back to Object identity, so the result is false.
        return super.equals(obj);
    }

    /**
     * {@inheritDoc}
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return mEdges + ", depth: " + mDepth;
    }

}
