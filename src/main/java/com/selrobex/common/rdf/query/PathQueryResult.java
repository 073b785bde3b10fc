/*
 * IteratorAsPathQueryResult serves these three name lists as unmodifiable copies taken at
 * construction.
 */
package com.selrobex.common.rdf.query;

import java.util.List;

import com.drasator.stark.query.QueryResult;

/**
 * The result of a paths query: the paths, and the names of the variables bound at their start and end nodes and on
 * their edges.
 */
public interface PathQueryResult extends QueryResult<Path> {

    List<String> getPathStartVariableNames();

    List<String> getPathEndVariableNames();

    List<String> getEdgeVariableNames();
}
