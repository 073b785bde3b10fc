/*
 * Read-only view of a reusable batch buffer: an array and a fill count, plus the context of the
 * source stream.
 */
package com.selrobex.common.rdf.rio;

import com.drasator.stark.Resource;
import com.drasator.stark.Statement;

/**
 * A batch of parsed statements: the first {@link #size()} elements of {@link #statements()}.
 */
public interface RDFStatementList {

    /**
     * Returns the array holding the statements; only the first {@link #size()} are part of the batch.
     */
    Statement[] statements();

    /**
     * Loops over a batch run to size(), not to the length of the array.
     */
    int size();

    /**
     * Returns the context of the stream the statements come from, or {@code null}.
     */
    Resource getContext();
}
