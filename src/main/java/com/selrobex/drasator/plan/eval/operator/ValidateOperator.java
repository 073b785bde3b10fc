package com.selrobex.drasator.plan.eval.operator;

import com.selrobex.common.base.Options;

/**
 * An operator that performs validation using the options given by getOptions().
 */
public interface ValidateOperator extends Operator {

    /**
     * The validation configuration options to be used when performing this operation.
     */
    Options getOptions();
}
