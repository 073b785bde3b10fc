package com.selrobex.drasator.plan.eval.operator;

/**
 * DESCRIBE: the statements describing the resources given by its argument.
 */
public interface DescribeOperator extends UnaryOperator {
}
