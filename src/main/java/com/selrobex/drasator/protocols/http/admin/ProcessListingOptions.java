/*
 * Carries a collection of QueryInfoOptions for a process listing and converts QueryInfo objects to
 * and from that form. The no-argument constructor leaves the collection null, and toQueryInfos
 * treats null as empty.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.drasator.QueryInfo;

import java.util.Collection;
import java.util.List;

import shadow.com.google.common.google.common.base.Function;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Iterables;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * 
 * The options object for process listings.
 * 
 */
public final class ProcessListingOptions extends JsonOptionsObject {
	private Collection<QueryInfoOptions> queries;
	public ProcessListingOptions() {
	}
	
	public ProcessListingOptions(final Collection<QueryInfo> theInfos) {
		// newArrayList copies the lazy transform at once, so each QueryInfoOptions is built a
		// single time rather than on every iteration.
		setQueries(Lists.newArrayList(Iterables.transform(theInfos, new Function<QueryInfo, QueryInfoOptions>() {

            @Override
            public QueryInfoOptions apply(final QueryInfo theInfo) {
                return new QueryInfoOptions(theInfo);
            }
        })));
	}
	
	public Collection<QueryInfoOptions> getQueries() {
		return queries;
	}
	
	public void setQueries(final Collection<QueryInfoOptions> queries) {
		this.queries = queries;
	}
	
	public List<QueryInfo> toQueryInfos() {
	    // The empty result is immutable, while the other branch returns a new ArrayList, so
	    // callers adding to it get UnsupportedOperationException.
	    if (queries == null) {
	        return ImmutableList.<QueryInfo>of();
	    }
	    else {
	        return Lists.newArrayList(Iterables.transform(queries, new Function<QueryInfoOptions, QueryInfo>() {
	
	            @Override
	            public QueryInfo apply(final QueryInfoOptions theOption) {
	                return theOption.toQueryInfo();
	            }
	        }));
	    }
	}
}
