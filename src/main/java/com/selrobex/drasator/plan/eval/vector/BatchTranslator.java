package com.selrobex.drasator.plan.eval.vector;

import com.selrobex.drasator.plan.eval.ExecutionContext;
import com.selrobex.drasator.plan.eval.TranslateException;
import com.selrobex.drasator.plan.eval.Translator;
import com.google.errorprone.annotations.Immutable;

/**
 * A variant of {@link Translator} which returns {@link BatchOperator} from a vectorized translation.
 * All the operations are translatable using the {@link Translator} interface, but this provides a means
 * for direct use of vector operators.
 */
@Immutable
public interface BatchTranslator extends Translator {

    /**
     * Translate an algebra operator to  batch operator using the provided execution context
     * @param executionContext context to use to translate the operator
     * @return execution plan compatible with the current execution context
     * @throws TranslateException if there is trouble translating the operator
     */
    BatchOperator batchTranslate(ExecutionContext executionContext) throws TranslateException;


}
