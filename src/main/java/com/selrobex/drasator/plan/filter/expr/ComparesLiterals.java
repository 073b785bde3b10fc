/*
 * Lets the comparator used for literal comparisons be set on an expression from outside, whatever
 * its class.
 */
package com.selrobex.drasator.plan.filter.expr;

import com.selrobex.drasator.plan.filter.LiteralComparator;

/**
 * An expression that compares literals, with the comparator (as in the specification, or extended) set on it.
 */
public interface ComparesLiterals {

	void setLiteralComparator(LiteralComparator theLiteralComparator);
}
