package com.selrobex.drasator.plan.filter.functions.string;

import com.selrobex.drasator.plan.filter.functions.Function;

/**
 * A function of the string family (SPARQL string functions and the string extension functions).
 */
public interface StringFunction extends Function {
}
