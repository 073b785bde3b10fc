/*
 * Pairs a row of index bindings with the dictionary that maps value IDs to values, so binding
 * values can be read by position. The object is mutable: set and setSolution replace the row in
 * place. copy duplicates the bindings and shares the dictionary. Equality and hashing look only at
 * the bindings.
 */
package com.selrobex.drasator.plan.filter;

import com.selrobex.common.base.Copyable;
import com.selrobex.common.base.Copyables;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Value;
import com.drasator.stark.Values;

import java.util.List;

import shadow.com.google.common.google.common.base.Joiner;
import shadow.com.google.common.google.common.base.Objects;
import shadow.com.google.common.google.common.collect.Lists;

@SuppressWarnings("ConstantConditions")
public final class ValueSolution implements Copyable<ValueSolution> {

    /**
     * Null sentinel for the absence of a solution, so callers test it with ==.
     */
    public static final ValueSolution NO_SOLUTION = null;

    private Solution mIndexBindings;
    private MappingDictionary mDict;

    public ValueSolution(Solution theSolution, MappingDictionary theMappings) {
        mIndexBindings = theSolution;
        mDict = theMappings;
    }

    /**
     * Bindings stay null until set or setSolution is called; until then size, multiplicity and
     * index reads return 0 and toString prints "[]".
     */
    public ValueSolution(MappingDictionary theMappings) {
        mDict = theMappings;
    }

    public ValueSolution() {
        mIndexBindings = null;
        mDict = null;
    }

    private ValueSolution(final ValueSolution theSolution) {
        mIndexBindings = Copyables.copy(theSolution.mIndexBindings);
        // The copy shares the dictionary with the source rather than copying it.
        mDict = theSolution.mDict;
    }

    public MappingDictionary getDictionary() {
        return mDict;
    }

    public void set(Solution theSolution, MappingDictionary theMappings) {
        mIndexBindings = theSolution;
        mDict = theMappings;
    }

    /**
     * Keeps the current dictionary. Changing the bindings changes hashCode, so an instance should
     * not be changed while it sits in a hashed collection.
     */
    public void setSolution(Solution theSolution) {
        mIndexBindings = theSolution;
    }

    public String toString() {
        if (mIndexBindings == null) {
            return "[]";
        }

        List<String> aVals = Lists.newArrayListWithExpectedSize(mIndexBindings.size());

        // Each binding prints its inline value when one is present, the placeholder literal for
        // value ID 0, and otherwise the value looked up in the dictionary.
        mIndexBindings.forEach(theCursor -> aVals.add(Value.lex(theCursor.value != null ? theCursor.value : (theCursor.valueID == 0 ? Values.literal("<UNBOUND>") : mDict.getValue(theCursor.valueID)))));

        return mIndexBindings.toString() + (aVals.isEmpty() ? "" : " => [" + Joiner.on(", ").join(aVals) + "]");

    }

    /**
     * Requires bindings to be set: with null bindings this call throws NullPointerException,
     * whereas size and the other readers return 0.
     */
    public ValueOrError get(int theBindingName) {
        return mIndexBindings.getValue(theBindingName, mDict);
    }

    public long getMultiplicity() {
        return mIndexBindings == null ? 0 : mIndexBindings.getMultiplicity();
    }

    public long getIndex(int theBinding) {
        return mIndexBindings == null ? 0 : mIndexBindings.get(theBinding);
    }

    public int size() {
        return mIndexBindings == null ? 0 : mIndexBindings.size();
    }

    public ValueSolution copy() {
        return new ValueSolution(this);
    }

    @Override
    public int hashCode() {
        return mIndexBindings == null ? 0 : mIndexBindings.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ValueSolution that = (ValueSolution) o;
        // Two solutions with equal bindings are equal even if their dictionaries differ.
        return Objects.equal(mIndexBindings, that.mIndexBindings);
    }

    public Solution getBindings() {
        return mIndexBindings;
    }
}
