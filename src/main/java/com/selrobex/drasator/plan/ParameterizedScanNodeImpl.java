/*
 * Wraps a ScanNode together with an IndexOrder.Field parameter, so a scan can be marked as
 * parameterized on one index field while still behaving as that scan. Every ScanNode getter and
 * setter forwards to the wrapped scan. Only getParameter, copy, accept and toString involve the
 * wrapper's own state or identity. The wrapped scan is an object the wrapper shares with anyone
 * else holding it, so a setter called through the wrapper changes that scan for all holders.
 */
package com.selrobex.drasator.plan;

import com.carrotsearch.hppc.IntObjectMap;
import com.selrobex.drasator.index.IndexOrder;
import com.selrobex.drasator.index.statistics.Cardinality;

import shadow.com.google.common.google.common.collect.ImmutableSet;

final class ParameterizedScanNodeImpl implements ParameterizedScanNode {
    private final ScanNode mScan;
    /**
     * The index field this scan is parameterized on; it lives only in the wrapper and is never
     * handed to the wrapped scan.
     */
    private final IndexOrder.Field mParam;

    ParameterizedScanNodeImpl(final ScanNode theScan, final IndexOrder.Field theParam) {
        mScan = theScan;
        mParam = theParam;
    }

    @Override
    public IndexOrder.Field getParameter() {
        return mParam;
    }

    @Override
    public ParameterizedScanNode copy() {
        // The copy holds its own copy of the wrapped scan, so setters called on one do not change
        // the other.
        return new ParameterizedScanNodeImpl(mScan.copy(), mParam);
    }

    @Override
    public ScanNode.ScanNodeBuilder toBuilder() {
        // The builder comes from the wrapped scan, which never receives mParam, so nothing this
        // call returns records the parameter.
        return mScan.toBuilder();
    }

    @Override
    public QueryTerm getSubject() {
        return mScan.getSubject();
    }

    @Override
    public QueryTerm getPredicate() {
        return mScan.getPredicate();
    }

    @Override
    public QueryTerm getObject() {
        return mScan.getObject();
    }

    @Override
    public IndexOrder getOrder() {
        return mScan.getOrder();
    }

    @Override
    public boolean isTripleScan() {
        return mScan.isTripleScan();
    }

    @Override
    public boolean isBinaryScan() {
        return mScan.isBinaryScan();
    }

    @Override
    public boolean isUnaryScan() {
        return mScan.isUnaryScan();
    }

    @Override
    public boolean isContextScan() {
        return mScan.isContextScan();
    }

    @Override
    public double getBoundObjectSelectivity() {
        return mScan.getBoundObjectSelectivity();
    }

    @Override
    public ScanNode setBoundObjectSelectivity(final double theBoundObjectSelectivity) {
        // Returns whatever the wrapped scan's setter returns, not this wrapper, so a caller
        // chaining on the result continues with the plain scan rather than the parameterized node.
        return mScan.setBoundObjectSelectivity(theBoundObjectSelectivity);
    }

    @Override
    public double getBoundSubjectSelectivity() {
        return mScan.getBoundSubjectSelectivity();
    }

    @Override
    public ScanNode setBoundSubjectSelectivity(final double theBoundSubjectSelectivity) {
        return mScan.setBoundSubjectSelectivity(theBoundSubjectSelectivity);
    }

    @Override
    public ScanNode setAllGraphCardinality(final Cardinality c) {
        return mScan.setAllGraphCardinality(c);
    }

    @Override
    public Cardinality getAllGraphCardinality() {
        return mScan.getAllGraphCardinality();
    }

    @Override
    public QueryDataset.Scope getScope() {
        return mScan.getScope();
    }

    @Override
    public IntObjectMap<IndexOrder> getSortTypes() {
        return mScan.getSortTypes();
    }

    @Override
    public QueryTerm getContext() {
        return mScan.getContext();
    }

    @Override
    public SortType getSortType() {
        return mScan.getSortType();
    }

    @Override
    public ImmutableSet<Integer> getAllVars() {
        return mScan.getAllVars();
    }

    @Override
    public ImmutableSet<Integer> getAssuredVars() {
        return mScan.getAssuredVars();
    }

    @Override
    public PlanNodeType getType() {
        return mScan.getType();
    }

    @Override
    public Cardinality getCardinality() {
        return mScan.getCardinality();
    }

    @Override
    public PlanNode setCardinality(final Cardinality theCardinality) {
        // As with the other setters, the result is the wrapped scan's return value, not this
        // wrapper.
        return mScan.setCardinality(theCardinality);
    }

    @Override
    public double getCost() {
        return mScan.getCost();
    }

    @Override
    public PlanNode setCost(final double theCost) {
        return mScan.setCost(theCost);
    }

    @Override
    public void accept(final PlanNodeVisitor theVisitor) {
        // Passes this wrapper rather than the wrapped scan, so the visitor receives the
        // parameterized node and can read its parameter.
        theVisitor.visit(this);
    }

    @Override
    public ImmutableSet<Integer> getSubjectVars() {
        return mScan.getSubjectVars();
    }

    @Override
    public ImmutableSet<Integer> getPredicateVars() {
        return mScan.getPredicateVars();
    }

    @Override
    public ImmutableSet<Integer> getObjectVars() {
        return mScan.getObjectVars();
    }

    @Override
    public ImmutableSet<Integer> getContextVars() {
        return mScan.getContextVars();
    }

    @Override
    public String toString() {
        // For a scan whose toString is S and a parameter field F, this yields "S, parameterized on
        // F", using the field's own toString.
        return mScan.toString() + ", parameterized on " + mParam;
    }
}
