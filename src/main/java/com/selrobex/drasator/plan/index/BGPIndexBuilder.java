/*
 * Collects solutions in memory, then build sorts them on the sort variable followed by the other
 * variables and folds exact duplicates into one by summing multiplicities. It bulk-loads the
 * result into a new B+ tree stored in "pages" and "keys" files in the directory. A single
 * comparator orders both the in-memory sort and the tree. The nested compressor writes each
 * solution as its variable values, then its multiplicity, and reads it back through the solution
 * factory. All add calls must come before build, which empties the buffer.
 */
package com.selrobex.drasator.plan.index;

import com.selrobex.common.io.ByteReader;
import com.selrobex.common.io.ByteWriter;
import com.selrobex.common.io.PageManager;
import com.selrobex.common.io.disk.DiskDirectory;
import com.selrobex.common.io.impl.PageManagerBuilder;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.drasator.index.IndexUpdater;
import com.selrobex.drasator.index.disk.btree.BPlusTree;
import com.selrobex.drasator.index.disk.btree.BPlusTreeFactory;
import com.selrobex.drasator.index.disk.compression.AbstractDataCompressor;
import com.selrobex.drasator.index.disk.compression.SortedDataCompressor;
import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import shadow.com.google.common.google.common.primitives.Longs;

/**
 * Builds a {@link BGPIndex}: the solutions added are kept, then sorted on the sort variable (and the other
 * variables, for a total order), solutions equal on all the variables are merged into one adding up their
 * multiplicities, and the result is written to a B+ tree in the given directory.
 */
final class BGPIndexBuilder {

	/**
	 * The page size of the tree, the default of the disk indexes.
	 */
	private static final int PAGE_SIZE = 8192;

	/**
	 * The maximum size of a file of the tree, the default of the disk indexes.
	 */
	private static final long FILE_SIZE = Integer.MAX_VALUE;

	private final DiskDirectory mDirectory;

	private final int mSort;

	private final Signature mSignature;

	/**
	 * Creates the empty solutions the compressor fills when reading entries back from the tree.
	 */
	private final SolutionFactory<?> mSolutionFactory;

	/**
	 * The variables of the solutions, the sort variable first.
	 */
	private final int[] mVars;

	/**
	 * Every added solution stays in memory here until build sorts and writes it.
	 */
	private final List<Solution> mSolutions = new ArrayList<>();

	/**
	 * @param theDirectory       where the tree is written
	 * @param theSort            the variable the solutions are sorted on
	 * @param theSignature       the signature of the pattern the solutions are for
	 * @param theSolutionFactory creates the solutions read back from the tree
	 * @param theVariables       the variables of the solutions
	 */
	BGPIndexBuilder(final DiskDirectory theDirectory,
	                final int theSort,
	                final Signature theSignature,
	                final SolutionFactory<?> theSolutionFactory,
	                final Collection<Integer> theVariables) {
		mDirectory = theDirectory;
		mSort = theSort;
		mSignature = theSignature;
		mSolutionFactory = theSolutionFactory;
		// The sort variable always gets a slot even if it is absent from the variables: with
		// variables 3 and 5, iterated in that order, sort 5 gives [5, 3] and sort 7 gives [7, 3,
		// 5].
		mVars = new int[theVariables.contains(theSort) ? theVariables.size() : theVariables.size() + 1];
		int i = 0;
		mVars[i++] = theSort;
		for (int aVar : theVariables) {
			if (aVar != theSort) {
				mVars[i++] = aVar;
			}
		}
	}

	/**
	 * Adds a solution, which is kept as it is: the caller must not change it afterwards.
	 */
	void add(final Solution theSolution) {
		mSolutions.add(theSolution);
	}

	BGPIndex build() throws IOException, IndexException {
		// One comparator drives both this sort and the tree, so the insertion order matches the
		// tree's key order.
		final Comparator<Solution> aComparator = this::compare;
		mSolutions.sort(aComparator);
		// Merging depends on the sort, because equal solutions are only combined when they are
		// adjacent.
		final List<Solution> aMerged = merge(mSolutions);
		// The merged list holds the surviving solutions, so the buffer can be dropped.
		mSolutions.clear();

		// The tree's pages and its key pages go in two separate files, both using the fixed sizes
		// above.
		final PageManager aPages = new PageManagerBuilder().fileName("pages")
		                                                   .singlePage()
		                                                   .fileSize(FILE_SIZE)
		                                                   .pageSize(PAGE_SIZE)
		                                                   .build(mDirectory);
		final PageManager aKeys = new PageManagerBuilder().fileName("keys")
		                                                  .multiPage()
		                                                  .fileSize(FILE_SIZE)
		                                                  .pageSize(PAGE_SIZE)
		                                                  .build(mDirectory);

		// The compressor and the comparator both walk mVars, so the bytes written per entry follow
		// the same variable order as the keys.
		final BPlusTree<Solution> aTree = BPlusTreeFactory.<Solution>factory(new SolutionCompressor(), aComparator)
		                                                  .pages(aPages)
		                                                  .keys(aKeys.newPage(), aKeys.newPage())
		                                                  .buildNew();

		final IndexUpdater<Solution> aUpdater = aTree.insert();
		// After merging, the solutions arrive strictly ascending, with no two comparing equal.
		for (Solution aSolution : aMerged) {
			aUpdater.value(aSolution);
		}
		aUpdater.finish();

		// The length passed on is the number of variables, counting the sort variable once.
		return new BGPIndexImpl(aTree, mSignature, mVars.length, mSort);
	}

	/**
	 * Lexicographic over mVars, sort variable first: (sort 5 -> 2, var 3 -> 9) precedes (5 -> 2, 3
	 * -> 10). The result is 0 only when every variable matches, and multiplicity is never
	 * compared.
	 */
	private int compare(final Solution theFirst, final Solution theSecond) {
		for (int aVar : mVars) {
			final int aResult = Longs.compare(theFirst.get(aVar), theSecond.get(aVar));
			if (aResult != 0) {
				return aResult;
			}
		}
		return 0;
	}

	/**
	 * Merges the runs of solutions equal on all the variables, adding up their multiplicities.
	 */
	private List<Solution> merge(final List<Solution> theSorted) {
		final List<Solution> aResult = new ArrayList<>(theSorted.size());
		Solution aLast = null;
		for (Solution aSolution : theSorted) {
			// aLast is the first solution of its run and is changed in place, so the added objects
			// are mutated. For example, three equal solutions with multiplicities 1, 2 and 4 leave
			// one solution with 7.
			if (aLast != null && compare(aLast, aSolution) == 0) {
				aLast.setMultiplicity(aLast.getMultiplicity() + aSolution.getMultiplicity());
			}
			else {
				aResult.add(aSolution);
				aLast = aSolution;
			}
		}
		return aResult;
	}

	/**
	 * Writes the values of the variables of a solution, then its multiplicity, as variable-length longs.
	 */
	private final class SolutionCompressor extends AbstractDataCompressor<Solution> implements SortedDataCompressor<Solution> {

		/**
		 * Each value is written as a variable-length long, so small values take few bytes;
		 * decompressFrom must read the same variables in the same order.
		 */
		@Override
		protected void compressTo(final ByteWriter theWriter, final Solution theElement) throws IOException {
			for (int aVar : mVars) {
				theWriter.writeVLong(theElement.get(aVar));
			}
			theWriter.writeVLong(theElement.getMultiplicity());
		}

		/**
		 * No delta against the previous element: each solution is written whole, so sorted
		 * neighbours cost as much as any other.
		 */
		@Override
		protected void compressTo(final ByteWriter theWriter, final Solution thePrevious, final Solution theElement) throws IOException {
			compressTo(theWriter, theElement);
		}

		@Override
		protected Solution decompressFrom(final ByteReader theReader) throws IOException {
			// Only the positions listed in mVars are set on the new solution; any other position
			// keeps whatever the factory gave it.
			final Solution aSolution = mSolutionFactory.newSolution();
			for (int aVar : mVars) {
				aSolution.set(aVar, theReader.readVLong());
			}
			aSolution.setMultiplicity(theReader.readVLong());
			return aSolution;
		}

		@Override
		protected Solution decompressFrom(final ByteReader theReader, final Solution thePrevious) throws IOException {
			return decompressFrom(theReader);
		}

		@Override
		protected Solution[] array(final int theSize) {
			return new Solution[theSize];
		}

		/**
		 * With the sort variable and two others this gives 4 bytes.
		 */
		@Override
		public int compressedMinSize() {
			// one byte per value and for the multiplicity
			return mVars.length + 1;
		}
	}
}
