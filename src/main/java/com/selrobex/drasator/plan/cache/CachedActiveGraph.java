package com.selrobex.drasator.plan.cache;

import com.selrobex.drasator.Contexts;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.QueryDataset;
import com.selrobex.drasator.plan.QueryTerm;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Resource;
import com.drasator.stark.Values;

import java.util.EnumMap;

import shadow.com.google.common.google.common.collect.Maps;

/**
 * A simple decorator having a cache of resolution of the {@code FROM} and {@code FROM NAMED}
 * clauses in terms of the internal mapping of resources to index ids.
 */
public final class CachedActiveGraph {
    /**
     * The Dataset from which the resolutions in this decorator are computed.
     */
    private final QueryDataset mQueryDataset;

    /**
     * The cache mapping scope to QuadContexts
     */
    private final EnumMap<QueryDataset.Scope, QuadContexts> mCache;

    /**
     * Build a new model decorator
     * @param theQueryDataset    The dataset used as source for this decorator
     */
    private CachedActiveGraph(QueryDataset theQueryDataset) {
        // The cache starts empty and fills one scope at a time in lookup(Scope,
        // MappingDictionary).
        mQueryDataset = theQueryDataset;
        mCache = Maps.newEnumMap(QueryDataset.Scope.class);
    }

    /**
     * @return                  The dataset used as source for this decorator
     */
    public QueryDataset getQueryDataset() {
        return mQueryDataset;
    }

    /**
     * Build a new model decorator
     * @param theQueryDataset    The dataset used as source for this decorator
     * @return                  A model wrapping the input dataset
     */
    public static CachedActiveGraph of(QueryDataset theQueryDataset) {
        return new CachedActiveGraph(theQueryDataset);
    }

    /**
     * Each scope is translated at most once. After that the cached QuadContexts is returned, and
     * the dictionary passed on later calls is not consulted for that scope.
     */
    private QuadContexts lookup(QueryDataset.Scope theScope, MappingDictionary theMappings) {
        QuadContexts aIds = mCache.get(theScope);
        if (aIds != null) {
            return aIds;
        }

        aIds = mQueryDataset.getTranslator().translate(mQueryDataset, theScope, theMappings);
        mCache.put(theScope, aIds);
        return aIds;
    }

    /**
     * Explicitly resolve the context URI of a quad pattern
     * @param theScope The current scope of the query (see {@link QueryDataset.Scope})
     * @param theContext The IRI of the quad pattern graph term, or null for the default graph
     * @param theDictionary                 The dictionary used to perform index lookups
     * @return              The internal ids for the URIs involved in the resolution
     */
    public QuadContexts lookup(final QueryDataset.Scope theScope,
                               final QueryTerm theContext,
                               final MappingDictionary theDictionary) {
        // A null context always resolves against the Default scope, whatever theScope is.
        if (theContext == null) {
            // if no context IRI is specified, use default scope
            return lookup(QueryDataset.Scope.Default, theDictionary);
        }

        if (theContext.isVariable()) {
            return lookup(theScope, theDictionary);
        }

        ValueOrError aContextVal = theContext.getValue();
        if (aContextVal.value() instanceof Resource) {
            Resource aCxtResource = (Resource) aContextVal.value();
            // The default graph IRI gives NO_CONTEXT only when the dataset includes the default
            // graph in this scope. Otherwise control falls through to EMPTY below.
            if (Values.isDefaultGraph(aCxtResource)) {
                if (QueryDataset.containsGraph(mQueryDataset, theScope, Contexts.DEFAULT)) {
                    return QuadContexts.NO_CONTEXT;
                }
            }
            else if (Contexts.isAllOrLocal(aCxtResource)) {
                return lookup(QueryDataset.Scope.All, theDictionary);
            }
            else if (Contexts.isNamed(aCxtResource)) {
                return lookup(QueryDataset.Scope.Named, theDictionary);
            }
            else if (QueryDataset.containsGraph(mQueryDataset, theScope, aCxtResource) && theContext.getIndex() > 0) {
                return QuadContexts.of(theContext.getIndex());
            }
            return QuadContexts.EMPTY;
        }
        else {
            // Only variables and resource constants are accepted as graph terms; any other
            // constant value, such as a literal, is rejected here.
            throw new IllegalArgumentException("Invalid context term: " + theContext);
        }
    }

    /**
     * Checks whether a query on the given (scope, context) pair is known to return no results. Trivial cases
     * are decided from the dataset directly, otherwise the active graph is resolved.
     * @param theScope              Current scope of the query
     * @param theContext            The context URI resource to lookup.
     * @param theMappings           A reference to the dictionary used to convert URI to ids
     * @return                      TRUE means query on theScope,theContext returns empty result.
     */
    public boolean isEmpty(final QueryDataset.Scope theScope,
                           final QueryTerm theContext,
                           final MappingDictionary theMappings) {
        // The shortcuts below are decided from the dataset alone. Any case they do not settle
        // falls through to full resolution.
        switch(theScope) {
            case Default:
                // A constant context in the Default scope is not shortcut and is resolved below.
                if ((theContext == null || theContext.isVariable()) && mQueryDataset.getDefaultGraphs().isEmpty()) {
                    return true;
                }
                break;
            case Named:
                if (theContext != null && theContext.isVariable() && mQueryDataset.getNamedGraphs().isEmpty()) {
                    return true;
                }
                break;
            case All:
                // The All scope is decided only from the dataset, and theContext is ignored.
                return mQueryDataset.getDefaultGraphs().isEmpty() && mQueryDataset.getNamedGraphs().isEmpty();
        }
        return lookup(theScope, theContext, theMappings).isEmpty();
    }
}
