/*
 * Pairs a StatementSource with the MaterializationMetadata describing how its statements were
 * produced, so both travel together; it holds the two references given to the constructor and
 * never replaces them.
 */
package com.selrobex.drasator.virtual.vega.materialization;

import com.selrobex.common.rdf.StatementSource;

public class StatementSourceWithMetadata {

    private final StatementSource mStatementSource;
    private final MaterializationMetadata mMaterializationMetadata;

    public StatementSourceWithMetadata(StatementSource statementSource, MaterializationMetadata materializationMetadata) {
        mStatementSource = statementSource;
        mMaterializationMetadata = materializationMetadata;
    }

    public StatementSource getStatementSource() {
        return mStatementSource;
    }

    public MaterializationMetadata getMaterializationMetadata() {
        return mMaterializationMetadata;
    }
}
