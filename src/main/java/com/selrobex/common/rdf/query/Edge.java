/*
 * Exposes only getters; ImmutablePath copies its list of edges but stores each Edge as given.
 */
package com.selrobex.common.rdf.query;

import com.drasator.stark.Value;
import com.drasator.stark.query.BindingSet;

/**
 * An edge of a {@link Path}: from a start node to an end node, with the bindings of the row it comes from.
 */
public interface Edge {

    Value getStart();

    Value getEnd();

    BindingSet getBindings();
}
