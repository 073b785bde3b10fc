/*
 * Builds a mapping dictionary by passing each add, lookup, size and persist call straight to the
 * dictionary given at construction, so there is no separate buffered state.
 */
package com.selrobex.drasator.index.dictionary;

import java.io.IOException;

import com.drasator.stark.Value;

/**
 * A dictionary builder that adds the values straight into the dictionary it builds.
 *
 * @param <D> the dictionary built
 */
public abstract class DirectMappingDictionaryBuilder<D extends MappingDictionary> implements MappingDictionaryBuilder {

	protected final D mDict;

	protected DirectMappingDictionaryBuilder(final D theDict) {
		mDict = theDict;
	}

	@Override
	public long add(final Value theValue) {
		return mDict.add(theValue);
	}

	@Override
	public long getID(final Value theValue) {
		return mDict.getID(theValue);
	}

	@Override
	public long size() {
		return mDict.size();
	}

	@Override
	public void persist() throws IOException {
		mDict.persist();
	}

	/**
	 * @return the dictionary the values were added to
	 */
	@Override
	public D build() {
		// The builder and the returned dictionary are one object, so later add calls on the
		// builder still change it.
		return mDict;
	}
}
