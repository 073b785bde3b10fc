/*
 * A lazily resolved constant tagged with a variable id and holding a dictionary index that must be
 * non-zero. Instances never change, so copy returns the same object, and two markers are equal
 * when both the variable id and the index match, whatever their dictionaries.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.plan.filter.expr.LazyValueConstant;

import java.util.Objects;

public class MarkerConstant extends LazyValueConstant {

    private final int mVarName;

    public MarkerConstant(int theVarName, long theIndex, MappingDictionary theDictionary) {
        super(theIndex, theDictionary);
        assert theIndex != 0;
        mVarName = theVarName;
    }

    public int getVarName() {
        return mVarName;
    }

    @Override
    public Constant copy() {
        return this;
    }

    @Override
    public boolean equals(Object atheO) {
        if (this == atheO) return true;
        if (!(atheO instanceof MarkerConstant)) return false;
        final MarkerConstant athat = (MarkerConstant) atheO;
        return mVarName == athat.mVarName && getIndex() == athat.getIndex();
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal markers always hash alike.
        return Objects.hash(mVarName, getIndex());
    }

    @Override
    public String toString() {
        return "marker:" + super.toString();
    }
}
