/*
 * Holds one solution's values as long registers, together with the factory's conversion table from
 * variable id to register; when table entry 0 is non-negative, register 0 holds a multiplicity. A
 * value of 0 means unbound: get returns 0 for ids the table lacks, and isEmpty, forEach and
 * compatibleWith treat 0 as missing. equals and hashCode look only at variable registers, skipping
 * the multiplicity slot. mNext chains solutions without touching their values.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.LeanSolution;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * A LeanSolutionImpl is a solution that keeps its values in an array of long registers, with a conversion table
 * mapping each variable to its register.
 */
public class LeanSolutionImpl implements LeanSolution {

    /**
     * Next solution in a chain; the copy constructor does not carry it over, and clear resets it.
     */
    private transient Solution mNext;

    final LeanSolutionFactory mFactory;

    /**
     * Shared with the factory and with every copy; nothing here modifies it.
     */
    final transient int[] mConversionTable;

    /**
     * The package constructor keeps the array passed in as is, rather than copying it.
     */
    final long[] mRegisters;

    /**
     * Copy constructor
     */
    LeanSolutionImpl(LeanSolutionImpl theSolution) {
        // Registers are copied so the copy and the original can change independently; the factory
        // and table are shared, and the next link is not copied.
        mFactory = theSolution.mFactory;
        mConversionTable = theSolution.mConversionTable;
        mRegisters = Arrays.copyOf(theSolution.mRegisters, theSolution.mRegisters.length);
    }

    LeanSolutionImpl(LeanSolutionFactory theFactory, long[] theRegisters) {
        mFactory = theFactory;
        mConversionTable = theFactory.getConversionTable();
        mRegisters = theRegisters;
    }

    @Override
    public void writeVariable(VariableCursor cursor) {
        // A cursor that carries a value must also carry a non-zero id, since 0 means unbound.
        assert cursor.value == null || cursor.valueID != 0L;
        set(cursor.name, cursor.valueID);
    }

    @Override
    public SolutionFactory<?> getSolutionFactory() {
        return mFactory;
    }

    @Override
    public boolean storesMultiplicity() {
        return mConversionTable.length > 0 && mConversionTable[LeanSolutionFactory.MULT_VAR] >= 0;
    }

    @Override
    public void setMultiplicity(long theMult) {
        if (storesMultiplicity()) {
            // Factories that keep multiplicity put it in register 0; without that slot, only a
            // multiplicity of 1 is accepted, and that is checked by the assert alone.
            mRegisters[0] = theMult;
        } else {
            assert theMult == 1 : "invalid setting solution multiplicity of " + theMult;
        }
    }

    @Override
    public long getMultiplicity() {
        if (mConversionTable.length == 0) {
            return 1;
        }
        // A stored 0 or negative value reads as 1, so a freshly allocated solution with zeroed
        // registers counts once.
        return mConversionTable[LeanSolutionFactory.MULT_VAR] == LeanSolutionFactory.MULT_VAR
               ? Math.max(mRegisters[0], 1)
               : 1;
    }

    @Override
    public Solution getNext() {
        return mNext;
    }

    @Override
    public void setNext(Solution theSoln) {
        mNext = theSoln;
    }

    @Override
    public long[] getRegisters() {
        return mRegisters;
    }

    /**
     * Index of the first variable register; forEach, all and compatibleWith also use it as the
     * lowest variable id to scan, which works because id 0 and register 0 are both multiplicity.
     */
    protected int startIndex() {
        return storesMultiplicity() ? 1 : 0;
    }

    @Override
    public void clear() {
        mNext = null;
        // The multiplicity is then restored to 1 rather than left at 0.
        Arrays.fill(mRegisters, 0, mRegisters.length, 0);
        if (storesMultiplicity()) {
            mRegisters[0] = 1;
        }
    }

    int localVar(int var) {
        // A bounds-checked lookup that returns -1 for ids that are out of range or not held.
        return var >= 0 && var < mConversionTable.length ? mConversionTable[var] : -1;
    }

    @Override
    public long get(int theIndex) {
        // Ids past the table read as unbound 0, and so do ids mapped to -1.
        if (theIndex >= mConversionTable.length) {
            return 0L;
        }

        final int aLocalIndex = mConversionTable[theIndex];
        assert aLocalIndex < mRegisters.length;
        return aLocalIndex >= 0
               ? mRegisters[aLocalIndex]
               : 0L;
    }

    @Override
    public int size() {
        return storesMultiplicity() ? mRegisters.length - 1 : mRegisters.length;
    }

    @Override
    public void set(int theIndex, long theValue) {
        // There is no range or -1 check, so setting an id the factory does not hold throws
        // ArrayIndexOutOfBoundsException; set(0, x) writes the multiplicity register directly.
        mRegisters[mConversionTable[theIndex]] = theValue;
    }

    @Override
    public LeanSolution copy() {
        return new LeanSolutionImpl(this);
    }

    @Override
    public int hashCode() {
        // Uses the same formula as Arrays.hashCode(long[]), but over the variable registers only,
        // so solutions that differ only in multiplicity hash alike, in line with equals.
        int result = 1;
        for (int i = startIndex(); i < mRegisters.length; i++) {
            long element = mRegisters[i];
            int elementHash = (int) (element ^ (element >>> 32));
            result = 31 * result + elementHash;
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj instanceof LeanSolutionImpl) {
            final LeanSolutionImpl soln = (LeanSolutionImpl) obj;
            int i = startIndex();
            int j = soln.startIndex();
            // Both solutions must agree on storing multiplicity and on register count before
            // values are compared; the tables must then match, so the same values under different
            // variable ids are not equal.
            if (i != j || mRegisters.length != soln.mRegisters.length) {
                return false;
            }
            for (; i < mRegisters.length; ) {
                if (mRegisters[i++] != soln.mRegisters[j++]) {
                    return false;
                }
            }
            return Arrays.equals(mConversionTable, soln.mConversionTable);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        // output format
        // multiplicity x [v0, v1, v2, ...], n_0 -> 0, n_1 -> 1, n_2 -> 2

        final StringBuilder aBuilder = new StringBuilder().append(getMultiplicity())
                                                          .append(" x ")
                                                          .append(Arrays.toString(mRegisters));
        // Example: ids {3, 5} with multiplicity 2 and values 7 and 9 print "2 x [2, 7, 9], 0 -> 0,
        // 3 -> 1, 5 -> 2"; the register dump includes the multiplicity slot.
        for (int i = 0; i < mConversionTable.length; i++) {
            if (mConversionTable[i] >= 0) {
                aBuilder.append(", ");
                aBuilder.append(i)
                        .append(" -> ")
                        .append(mConversionTable[i]);
            }
        }
        return aBuilder.toString();
    }

    @Override
    public boolean isEmpty() {
        // Empty means every variable is unbound (0); the multiplicity register is ignored.
        for (int i = startIndex(); i < mRegisters.length; i++) {
            if (mRegisters[i] != 0L) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void forEach(Consumer<VariableCursor> theConsumer) {
        // One cursor is reused for every variable, so a consumer must copy out its fields rather
        // than keep it; unbound variables are skipped.
        final VariableCursor aCursor = new VariableCursor();
        for (int i = startIndex(); i < mConversionTable.length; i++) {
            if (mConversionTable[i] >= 0) {
                aCursor.valueID = mRegisters[mConversionTable[i]];
                if (aCursor.valueID != 0L) {
                    aCursor.name = i;
                    theConsumer.accept(aCursor);
                }
            }
        }
    }

    @Override
    public boolean all(Predicate<VariableCursor> thePredicate) {
        // Unlike forEach, unbound variables are passed too, with valueID 0; the scan stops at the
        // first variable that fails.
        final VariableCursor aCursor = new VariableCursor();
        for (int i = startIndex(); i < mConversionTable.length; i++) {
            if (mConversionTable[i] >= 0) {
                aCursor.name = i;
                aCursor.valueID = mRegisters[mConversionTable[i]];
                if (!thePredicate.test(aCursor)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean compatibleWith(Solution theSolution) {
        // Compatible when every variable bound here is unbound or equal in the other solution;
        // variables bound only in the other are not checked. Example: {3→7} against {3→7, 5→2} is
        // true, against {3→8} false.
        for (int i = startIndex(); i < mConversionTable.length; i++) {
            if (mConversionTable[i] >= 0) {
                final long valueID = mRegisters[mConversionTable[i]];
                if (valueID != 0L){
                    final long otherValue = theSolution.get(i);
                    if (otherValue != 0L && otherValue != valueID) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
