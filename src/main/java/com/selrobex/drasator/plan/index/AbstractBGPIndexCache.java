/*
 * Keeps built BGP indexes in memory, keyed by signature, and builds each one on disk in a fresh
 * directory supplied by the subclass. add drains the solution iterator into a builder. close
 * releases every cached index and every directory created so far.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.common.io.Directory;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.plan.eval.operator.OperatorException;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.collect.Maps;

abstract class AbstractBGPIndexCache implements BGPIndexCache {

	/**
	 * Holds at most one index per signature; adding an existing signature replaces the entry.
	 */
	private final Map<Signature, BGPIndex> mIndexes = Maps.newHashMap();

	/**
	 * The dirs used by the indexes
	 */
	private final List<Directory> mDirs = Lists.newArrayList();

	/**
	 * The solution factory used to cons up new solutions when loading indexes
	 */
	private final SolutionFactory<?> mSolutionFactory;

	private final Collection<Integer> mVariables;

	protected AbstractBGPIndexCache(SolutionFactory<?> theSolutionFactory, Collection<Integer> theVariables) {
		mSolutionFactory = theSolutionFactory;
		mVariables = theVariables;
	}

	@Override
	public synchronized BGPIndex add(Signature theSignature, Iterator<Solution> theSolutions, int theSize, int theSort) throws IOException, IndexException, OperatorException {
		BGPIndexBuilder aBuilder = new BGPIndexBuilder(nextDirectory(), theSort, theSignature, mSolutionFactory, mVariables);
		while(theSolutions.hasNext()) {
			// Each solution is copied so the builder keeps its own instance rather than the object
			// the iterator handed out.
			Solution aSol = theSolutions.next().copy();
			aBuilder.add(aSol);
		}
		// Map.put returns the index previously stored for this signature, or null if there was
		// none, not the index just built.
		return mIndexes.put(theSignature, aBuilder.build());
	}

	protected abstract DiskDirectory createDirectory() throws IOException;

	private DiskDirectory nextDirectory() throws IOException {
		DiskDirectory aDir = createDirectory();
		// Recording the directory lets close() release it even after clear() has dropped the index
		// entries.
		mDirs.add(aDir);
		return aDir;
	}

	@Override
	public void close() throws IOException {
		for (BGPIndex aIndex : mIndexes.values()) {
			aIndex.close();
		}
		for (Directory aDir : mDirs) {
			aDir.close();
		}
		mIndexes.clear();
	}

	@Override
	public BGPIndex get(Signature theSignature) {
		return mIndexes.get(theSignature);
	}

	@Override
	public void clear() {
		mIndexes.clear();
	}

	@Override
	public int size() {
		return mIndexes.size();
	}
}
