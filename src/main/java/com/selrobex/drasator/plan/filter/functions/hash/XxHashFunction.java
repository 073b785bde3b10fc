/*
 * xxHash variant of the 64-bit OpenHFT hash functions, registered under the name XX, whose output
 * is the 13-character base32hex text built by the base class.
 */
package com.selrobex.drasator.plan.filter.functions.hash;

import net.openhft.hashing.LongHashFunction;

/**
 * xxHash
 */
public class XxHashFunction extends OpenHftHashFunction {
    public XxHashFunction() {
        super("XX");
    }

    protected XxHashFunction(XxHashFunction theFunc) {
        super(theFunc);
    }

    @Override
    public String getDescription() {
        return "Computes the xxHash of a given input without seed value (0 is used as the seed).";
    }

    @Override
    protected LongHashFunction getOpenHftHashFunction() {
        return LongHashFunction.xx();
    }

    @Override
    public XxHashFunction copy() {
        return new XxHashFunction(this);
    }
}
