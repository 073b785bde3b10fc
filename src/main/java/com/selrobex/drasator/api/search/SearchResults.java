/*
 * Bundles one search's query string, offset, suggestion list and a closeable iterator of hits.
 * Iterating hands out the single stored iterator rather than a fresh one.
 */
package com.selrobex.drasator.api.search;

import com.selrobex.common.base.CloseableIterator;

import java.util.List;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * An object to encapsulate results of a search query.
 */
public final class SearchResults implements Iterable<SearchResult>{

	private String searchString;
	private CloseableIterator<SearchResult> results;
	private List<String> suggestions;
	private int offset;

	public SearchResults(String searchString, CloseableIterator<SearchResult> results, List<String> suggestions, int offset){
		// Results and suggestions must be non-null, while searchString may be null.
		Preconditions.checkNotNull(results, "Search results cannot be null");
		Preconditions.checkNotNull(suggestions, "Search suggestions cannot be null");
		this.searchString = searchString;
		this.results = results;
		this.suggestions = suggestions;
		this.offset = offset;
	}
	
	public int getOffset(){
	  return offset;
	}
	
	public String getSearchString(){
	  return searchString;
	}
	
	@Override
	public CloseableIterator<SearchResult> iterator(){
	  // Every call returns the same iterator, so the hits can be traversed only once. This class
	  // never closes it, so the caller must.
	  return results;
	}
}
