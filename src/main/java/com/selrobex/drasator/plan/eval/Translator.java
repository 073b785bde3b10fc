package com.selrobex.drasator.plan.eval;

import com.selrobex.drasator.plan.eval.operator.Operator;
import com.google.errorprone.annotations.Immutable;

/**
 * Translator
 * <p>
 * Translate a Plan to an Operator that can be iterated for result bindings, if successful
 * </p>
 *
 */
@Immutable
public interface Translator {

    /**
     * Translate
     *
     * @param theExecutionContext execution context
     * @return the operator for the tree
     * @throws TranslateException execution translation fails
     */
    Operator translate(ExecutionContext theExecutionContext) throws TranslateException;

}
