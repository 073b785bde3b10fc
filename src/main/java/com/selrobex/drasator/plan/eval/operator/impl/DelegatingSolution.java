/*
 * Wraps a solution and forwards every Solution call to it; extending ForwardingObject also sends
 * toString to the delegate. The protected constructor means instances come from subclasses or
 * same-package code, which override only the calls they change.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;

import java.util.function.Consumer;
import java.util.function.Predicate;

import shadow.com.google.common.google.common.collect.ForwardingObject;

public class DelegatingSolution extends ForwardingObject implements Solution {

    private final Solution mSolution;

    protected DelegatingSolution(Solution theSolution) {
        mSolution = theSolution;
    }

    /**
     * Widens ForwardingObject's protected delegate to public and narrows its type to Solution.
     */
    @Override
    public Solution delegate() {
        return mSolution;
    }

    @Override
    public void writeVariable(VariableCursor cursor) {
        mSolution.writeVariable(cursor);
    }

    @Override
    public void clear() {
        mSolution.clear();
    }

    /**
     * Returns the delegate's own copy, so the copy drops this wrapper and anything a subclass adds
     * to it.
     */
    @Override
    public Solution copy() {
        return mSolution.copy();
    }

    @Override
    public long get(int theIndex) {
        return mSolution.get(theIndex);
    }

    @Override
    public long getMultiplicity() {
        return mSolution.getMultiplicity();
    }

    @Override
    public Solution getNext() {
        return mSolution.getNext();
    }

    /**
     * Writes go straight to the wrapped solution, so every holder of that solution sees the
     * change.
     */
    @Override
    public void set(int theIndex, long theValue) {
        mSolution.set(theIndex, theValue);
    }

    @Override
    public void setMultiplicity(long theMult) {
        mSolution.setMultiplicity(theMult);
    }

    /**
     * The next link is stored on the delegate too, so a chain built through the wrapper links the
     * underlying solutions.
     */
    @Override
    public void setNext(Solution theSoln) {
        mSolution.setNext(theSoln);
    }

    @Override
    public int size() {
        return mSolution.size();
    }

    @Override
    public boolean compatibleWith(Solution theSolution) {
        return mSolution.compatibleWith(theSolution);
    }

    @Override
    public boolean isEmpty() {
        return mSolution.isEmpty();
    }

    @Override
    public void forEach(Consumer<VariableCursor> theConsumer) {
        mSolution.forEach(theConsumer);
    }

    @Override
    public boolean all(Predicate<VariableCursor> thePredicate) {
        return mSolution.all(thePredicate);
    }

    @Override
    public   SolutionFactory<?> getSolutionFactory() {
        return mSolution.getSolutionFactory();
    }
}
