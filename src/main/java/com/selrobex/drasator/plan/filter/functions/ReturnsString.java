package com.selrobex.drasator.plan.filter.functions;

/**
 * Marks a function whose result is always a string literal.
 */
public interface ReturnsString {
}
