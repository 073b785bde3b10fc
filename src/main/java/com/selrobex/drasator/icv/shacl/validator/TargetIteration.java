/*
 * Gives one closeable iterator of focus nodes per shape. The iteration itself is also closeable,
 * for anything it holds across shapes.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.icv.shacl.Shape;
import com.selrobex.drasator.plan.filter.expr.Constant;

/**
 * Selects the focus nodes of shapes from their targets.
 */
interface TargetIteration extends AutoCloseable {

    /**
     * The focus nodes of the shape
     */
    CloseableIterator<Constant> getTargets(final Shape theShape);

    @Override
    void close();
}
