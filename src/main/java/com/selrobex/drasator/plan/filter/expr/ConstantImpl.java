/*
 * Holds a constant filter value together with an optional dictionary index, which is resolved
 * lazily on first use. longValue returns the stored index when it is known. Otherwise it looks the
 * value up in the solution's dictionary and caches the id for later calls. Equality and hashing go
 * by the wrapped value alone, so constants with equal values but different indexes are equal.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.ExpressionVisitor;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.drasator.stark.Value;

import shadow.com.google.common.google.common.base.Objects;

public class ConstantImpl implements Constant {
    /**
     * The constant value.
     */
    ValueOrError mValue;

    /**
     * The value's index, if known; -3 when it is not known.
     */
    long mIndex;

    /**
     * Convenience constructor that converts the argument to a `ValueOrError`.
     */
    public ConstantImpl(Value theValue, long theIndex) {
        mValue = ValueOrError.General.of(theValue);
        mIndex = theIndex;
    }

    protected ConstantImpl(ValueOrError theValue, long theIndex) {
        mValue = theValue;
        mIndex = theIndex;
    }

    /**
     * Leaves the value null; longValue then returns the given index and never consults a
     * dictionary, and toString prints an empty string.
     */
    ConstantImpl(long theIndex) {
        mValue = null;
        mIndex = theIndex;
    }

    public ConstantImpl(Value theValue) {
        this(theValue, -3L);
    }

    private ConstantImpl(ConstantImpl theConst) {
        mValue = theConst.mValue;
        mIndex = theConst.mIndex;
    }

    /**
     * @return the underlying value.
     */
    @Override
    public ValueOrError getValue() {
        return mValue;
    }

    @Override
    public String toString() {
        return mValue == null ? "" : mValue.toString();
    }

    @Override
    public void accept(ExpressionVisitor theVisitor) {
        theVisitor.visit(this);
    }

    @Override
    public long longValue(ValueSolution theSolution) {
        if (mIndex != -3L){
            return mIndex;
        }

        // Only do lookup if valid values
        if ((mValue == null) || mValue.isError()) {
            // Null or error values have nothing to look up, so the unknown marker is returned
            // without touching the dictionary.
            return -3L;
        }

        // Without a solution or dictionary the index stays -3 and the lookup is retried on the
        // next call; once an id other than -3 is stored, every later call returns it straight
        // away.
        if (theSolution != null && theSolution.getDictionary() != null) {
            mIndex = theSolution.getDictionary().getID(getValue().value());
        }

        return mIndex;
    }

    @Override
    public long getIndex() {
        return mIndex;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getValue() == null ? null : getValue().value());
    }

    @Override
    public boolean equals(Object theObj) {
        if (theObj == this) {
            return true;
        }

        if (theObj == null) {
            return false;
        }

        // Any Constant implementation is compared by its value, which keeps equals consistent with
        // hashCode; both ignore mIndex.
        if (theObj instanceof Constant) {
            Constant aProvider = (Constant) theObj;
            return Objects.equal(getValue() == null ? null : getValue().value(),
                    aProvider.getValue() == null ? null : aProvider.getValue().value());
        }

        return false;
    }

    @Override
    public Constant copy() {
        return new ConstantImpl(this);
    }
}
