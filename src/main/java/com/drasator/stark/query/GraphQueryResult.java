package com.drasator.stark.query;

import com.drasator.stark.Namespaces;
import com.drasator.stark.Statement;

import javax.annotation.Nonnull;

/**
 * The result of a graph query: statements, with the namespaces of the query.
 */
public interface GraphQueryResult extends QueryResult<Statement> {

    @Nonnull
    Namespaces namespaces();
}
