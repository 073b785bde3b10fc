package com.selrobex.drasator.plan.filter.functions;

/**
 * Marks an expression that can give a value even when some of its arguments are unbound (or errors),
 * so it must not be reduced to an error because of an unbound argument.
 */
public interface AllowsUnboundVariables {
}
