/*
 * ImmutablePath's equality compares exactly these three getters of the other Path, whatever its
 * class.
 */
package com.selrobex.common.rdf.query;

import java.util.List;

import com.drasator.stark.query.BindingSet;

/**
 * A path result of a paths query: its edges in order, with the bindings of the variables of its start and end
 * nodes.
 */
public interface Path {

    List<Edge> getEdges();

    BindingSet getPathStartBindings();

    BindingSet getPathEndBindings();
}
