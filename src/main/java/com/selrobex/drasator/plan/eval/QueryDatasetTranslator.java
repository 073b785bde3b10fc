package com.selrobex.drasator.plan.eval;

import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.QueryDataset;

/**
 * Translates {@link QueryDataset queryDatasets} to {@link QuadContexts dictionary encoded contexts}.
 *
 */
public interface QueryDatasetTranslator {

    /**
     * Translate the query dataset to the quad contexts.
     *
     * @param theDataset the query dataset to used
     * @param theScope the scope to use when translating
     * @param theDictionary the dictionary to map the resources to ids
     * @return the contexts
     */
    QuadContexts translate(QueryDataset theDataset, QueryDataset.Scope theScope, MappingDictionary theDictionary);
}
