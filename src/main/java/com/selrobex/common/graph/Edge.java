/*
 * Describes a labelled edge by its two end vertices; getOtherEnd lets undirected code walk an edge
 * from either end.
 */
package com.selrobex.common.graph;

/**
 * An edge of a {@link Graph}, with a label, from a start vertex to an end vertex.
 */
public interface Edge<V, E> {

    E getLabel();

    V getStart();

    V getEnd();

    /**
     * Returns the vertex at the other end of the edge than the given one.
     *
     * @throws IllegalArgumentException if the vertex is no end of the edge
     */
    V getOtherEnd(V theVertex);
}
