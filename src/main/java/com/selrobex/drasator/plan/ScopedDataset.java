/*
 * Pairs a query dataset with one of its scopes, so the active graph and the index-level context
 * translation can be looked up without passing the scope separately; both lookups delegate to the
 * dataset.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.drasator.stark.Resource;

import java.util.Set;

public class ScopedDataset {
    private final QueryDataset mQueryDataset;
    private final QueryDataset.Scope mScope;

    public ScopedDataset(QueryDataset theQueryDataset, QueryDataset.Scope theScope) {
        mQueryDataset = theQueryDataset;
        mScope = theScope;
    }

    public QueryDataset getQueryDataset() {
        return mQueryDataset;
    }

    public QueryDataset.Scope getScope() {
        return mScope;
    }

    public Set<Resource> getActiveGraph(){
        return mQueryDataset.getActiveGraph(mScope);
    }

    public QuadContexts translate(MappingDictionary theDictionary){
        QueryDataset aDataset = getQueryDataset();
        // The dataset's own translator does the work, given the dataset, this scope and the
        // dictionary.
        return aDataset.getTranslator().translate(aDataset, getScope(), theDictionary);
    }
}
