/*
 * Marks a constant as belonging to an IDB predicate while keeping its value and index, and rejects
 * an index of -3 or an error value when constructed.
 */
package com.selrobex.drasator.reasoning.stride;

import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.ConstantImpl;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * Wrapper for Constant that has an index and tags the Constant as an IDB.
 */
public class IDBConstant extends ConstantImpl {
    private final Constant delegate;

    public IDBConstant(final Constant theConstant) {
        super(theConstant.getValue(), theConstant.getIndex());
        delegate = theConstant;

        Preconditions.checkArgument(theConstant.getIndex() != -3L);
        Preconditions.checkArgument(!theConstant.getValue().isError());
    }

    public Constant getDelegate() {
        return delegate;
    }

    /**
     * Returns the same instance, so copies keep the IDB marker and the delegate.
     */
    @Override
    public Constant copy() {
        return this;
    }

    @Override
    public String toString() {
        return "IDB(" + super.toString() + ")";
    }
}
