package com.selrobex.drasator.plan.filter.functions;


/**
 * A function defined outside the built-in function library.
 */
public interface UserDefinedFunction extends Function {
}
