/*
 * Holds the QueryInfoOptions of a query listing and maps QueryInfo values into that form and back
 * again. A null collection, as left by the no-argument constructor, reads back as an empty list.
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
 * The options object for QueryListings.
 * 
 */
public final class QueryListingOptions extends JsonOptionsObject {
	private Collection<QueryInfoOptions> queries;
	public QueryListingOptions() {
	}
	
	public QueryListingOptions(final Collection<QueryInfo> theInfos) {
		// Materializing the transformed view with newArrayList runs the QueryInfoOptions
		// constructor once per element instead of on each later pass.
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
	    // Adding to the returned empty list throws UnsupportedOperationException, whereas the
	    // non-null branch yields a fresh mutable ArrayList.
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
