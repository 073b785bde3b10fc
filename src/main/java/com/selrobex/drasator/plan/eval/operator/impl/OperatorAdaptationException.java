/*
 * An operator exception that carries the operator passed to it and a text naming the adaptation
 * the executable plan needs at runtime. A handler reads both through the getters.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.operator.OperatorException;

/**
*
* Exception thrown when an executable plan needs to be adapted at runtime.
*
*/
final class OperatorAdaptationException extends OperatorException {

    private final String mAdaptation;
    private final Operator mOperator;

    OperatorAdaptationException(Operator op, String adaptation) {
        // The message is always the same; the specific adaptation is only available through
        // getAdaptation.
        super("Executable plan adaption");
        mAdaptation = adaptation;
        mOperator = op;
    }

    Operator getOperator() {
        return mOperator;
    }

    public String getAdaptation() {
        return mAdaptation;
    }
}
