package com.selrobex.drasator.plan.eval.operator;

public interface LeanSolution extends Solution {

    /**
     * Directly access the raw encoded registers.
     *
     * Unsafe!
     *
     * @return the raw registers
     */
    long[] getRegisters();

    /**
     * Narrowed return type, so a copy keeps raw register access.
     */
    @Override
    LeanSolution copy();

    /**
     * true if this solution stores multiplicity in its registers.
     */
    boolean storesMultiplicity();
}
