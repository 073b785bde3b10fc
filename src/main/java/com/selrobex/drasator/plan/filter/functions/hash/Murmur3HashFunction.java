/*
 * Murmur3 variant of the 64-bit OpenHFT hash functions, registered under the name MURMUR3.
 */
package com.selrobex.drasator.plan.filter.functions.hash;

import net.openhft.hashing.LongHashFunction;

public class Murmur3HashFunction extends OpenHftHashFunction {
    public Murmur3HashFunction() {
        super("MURMUR3");
    }

    protected Murmur3HashFunction(Murmur3HashFunction theFunc) {
        super(theFunc);
    }

    @Override
    public String getDescription() {
        return "Computes the Murmur3 hash of the lexical representation of the input";
    }

    @Override
    protected LongHashFunction getOpenHftHashFunction() {
        // The unseeded factory is used, so a given input maps to the same 64-bit value on every
        // call.
        return LongHashFunction.murmur_3();
    }

    @Override
    public Murmur3HashFunction copy() {
        return new Murmur3HashFunction(this);
    }
}
