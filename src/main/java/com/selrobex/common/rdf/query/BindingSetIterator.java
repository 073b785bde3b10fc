package com.selrobex.common.rdf.query;

import java.util.List;

import com.drasator.stark.query.BindingSet;
import com.selrobex.common.base.CloseableIterator;

/**
 * An iteration over the rows of a select query result.
 */
public interface BindingSetIterator extends CloseableIterator<BindingSet> {

    /**
     * Returns the names of the variables of the rows, in order.
     */
    List<String> variables();
}
