package com.selrobex.drasator.api.impl;

import com.selrobex.drasator.DrasatorException;
import com.selrobex.drasator.api.search.SearchResults;
import com.selrobex.drasator.api.search.Searcher;
import com.drasator.stark.Resource;

import java.util.Set;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * <p>Abstract base class for searchers</p>
 *
 */
public abstract class AbstractSearcher implements Searcher {

    /**
     * Offset
     */
    protected int mOffset = 0;

    /**
     * Result limit
     */
    protected int mLimit = 50;

    /**
     * Threshold for scores
     */
    protected double mThreshold = -1.0;

    /**
     * The query string
     */
    protected String mQuery = null;

    /**
     * Contexts to search in
     */
    protected Set<Resource> mContexts = ImmutableSet.of();

    /**
     * Set whether or not to perform a semantic search using the configured semantic search service module.
     */
    protected boolean mSemantic = false;

    /**
     * Runs the search. It is called only from search(), after the query string has been checked.
     */
    protected abstract SearchResults _search() throws DrasatorException;

    @Override
    public Searcher in(final Resource... theGraphs) {
        // Replaces the graph set. Calling with no arguments leaves it empty, and a null element
        // makes copyOf throw.
        mContexts = ImmutableSet.copyOf(theGraphs);
        return this;
    }

    /**
     * Perform the search and return the results
     *
     * @return the search results
     * @throws DrasatorException when an internal error occurs in Drasator
     */
    @Override
    public final SearchResults search() throws DrasatorException {
        // query() must be called first; otherwise this fails with a NullPointerException carrying
        // this message.
        Preconditions.checkNotNull(mQuery, "Must provide a search string");
        return _search();
    }

    @Override
    public Searcher query(final String theQuery) {
        Preconditions.checkNotNull(theQuery, "Search string cannot be null");
        mQuery = theQuery;
        return this;
    }

    @Override
    public Searcher threshold(final double theThreshold) {
        // -1.0 is the unset marker. Passing it leaves the current threshold unchanged rather than
        // resetting it; any other negative is rejected.
        if (theThreshold != -1.0){
            Preconditions.checkArgument(theThreshold >= 0, "Threshold must be greater than or equal to zero.");
            mThreshold = theThreshold;
        }
        return this;
    }

    @Override
    public Searcher limit(final int theLimit) {
        // Zero is accepted as a limit.
        Preconditions.checkArgument(theLimit >= 0, "Limit must be greater than or equal to zero.");
        mLimit = theLimit;
        return this;
    }

    @Override
    public Searcher offset(final int theOffset) {
        Preconditions.checkArgument(theOffset >= 0, "Offset must be greater than or equal to zero.");
        mOffset = theOffset;
        return this;
    }

    @Override
    public Searcher semantic(final boolean theSemantic) {
        mSemantic = theSemantic;
        return this;
    }
}
