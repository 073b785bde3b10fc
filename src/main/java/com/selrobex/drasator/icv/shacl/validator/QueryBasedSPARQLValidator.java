/*
 * Checks an sh:sparql constraint by running its text as an ordinary SELECT over the dataset's
 * default graphs. The query is run once for each focus node, with $this bound as a parameter. Each
 * result row is passed to the consumer as its "this" and "value" bindings.
 */
package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.drasator.stark.Value;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.SelectQueryResult;

import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link SPARQLChecker} for non-plan-based checks.
 *
 */
class QueryBasedSPARQLValidator implements SPARQLChecker {

    private static Logger LOGGER = LoggerFactory.getLogger(ValidationContext.class);

    /**
     * Query that validates the sh:sparql constraint
     */
    private final Query<SelectQueryResult> mQuery;


    /**
     * Creates a new {@link QueryBasedSPARQLValidator} for the given SPARQL query
     *
     * @param theQueryString  a non-null query string
     */
    QueryBasedSPARQLValidator(QueryFactory theConnection, QueryDataset theDataset, String theQueryString) {
        LOGGER.debug("Using general query-based sh:sparql checker for {}", theQueryString);
        // The query is prepared once here and reused; each validate call only rebinds the "this"
        // parameter.
        mQuery = theConnection.select(theQueryString, "tag:drasator:api:").dataset(Datasets.builder().defaultGraphs(theDataset.getDefaultGraphs()).build());
    }

    @Override
    public void validate(Constant theThis, BiConsumer<Value, Value> theViolationsConsumer) {
        // Try-with-resources closes the result set even when the consumer throws partway through.
        try (SelectQueryResult results = mQuery.parameter("this", theThis.getValue().value()).execute()) {
             // The first consumer argument is the row's "this" binding and the second is its
             // "value" binding.
             results.forEachRemaining(
                     bindings -> theViolationsConsumer.accept(bindings.get("this"), bindings.get("value")));
        }
    }

    @Override
    public void close() {
        // nothing
    }
}
