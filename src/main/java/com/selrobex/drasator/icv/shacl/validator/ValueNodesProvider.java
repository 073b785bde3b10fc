/*
 * Each call gives an iterator of its own for one focus node. The provider is closed once,
 * separately, when lookups end.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.common.base.CloseableIterator;
import com.selrobex.drasator.plan.filter.expr.Constant;

/**
 * Gives the value nodes of a property path for focus nodes.
 */
interface ValueNodesProvider extends AutoCloseable {

    /**
     * The nodes reached from the focus node through the path
     */
    CloseableIterator<Constant> getValueNodes(final Constant theFocusNode);

    @Override
    void close();
}
