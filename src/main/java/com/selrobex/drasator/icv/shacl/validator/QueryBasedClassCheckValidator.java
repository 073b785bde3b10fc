package com.selrobex.drasator.icv.shacl.validator;

import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.filter.expr.Constant;
import com.selrobex.drasator.query.Query;
import com.selrobex.drasator.query.QueryFactory;
import com.drasator.stark.IRI;
import com.drasator.stark.query.Datasets;
import com.drasator.stark.query.SelectQueryResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link ClassCheckValidator} for non-plan-based checks.
 *
 */
class QueryBasedClassCheckValidator implements ClassCheckValidator {

    private static Logger LOGGER = LoggerFactory.getLogger(ValidationContext.class);

    /**
     * Query that checks whether an instance has the type.
     */
    private final Query<SelectQueryResult> mTypeQuery;

    /**
     * Creates a new {@link QueryBasedClassCheckValidator} for the given type
     *
     * @param theClass      a non-null sh:class value
     */
    QueryBasedClassCheckValidator(QueryFactory theConnection, QueryDataset theDataset, IRI theClass) {
        LOGGER.debug("Using general query-based sh:class checker for {}", theClass);
        // The type is fixed once and only ?instance is rebound per call; limit 1 suffices, as only
        // existence is checked.
        mTypeQuery = theConnection
                .select("select * { ?instance a/<http://www.w3.org/2000/01/rdf-schema#subClassOf>* ?type } limit 1", "tag:drasator:api:")
                .parameter("type", theClass)
                .dataset(Datasets.builder().defaultGraphs(theDataset.getDefaultGraphs()).build());
    }

    @Override
    public boolean validate(Constant instance) {
        // The result is closed on every return path.
        try (SelectQueryResult result = mTypeQuery.parameter("instance", instance.getValue().value()).execute()) {
            return result.hasNext();
        }
    }

    @Override
    public void close() {
        // nothing
    }
}
