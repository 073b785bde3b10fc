/*
 * Supplies the comparator and hash functions that memory-managed hash sets and tables apply to
 * serialized rows of 8-byte variable values. allKeys covers every variable of a row, while
 * hashTableUse covers only a key prefix. create picks a single-long comparator for one variable
 * and a lexicographic long-array comparator for more. Both variants get a bucket hasher and a
 * partition hasher in the constructor; each reads numVars longs and folds their high and low
 * 32-bit halves into an int.
 */
package com.selrobex.drasator.plan.eval.vector.mm;

import com.selrobex.common.io.ByteReader;
import com.selrobex.memory.structure.Comparator;
import com.selrobex.memory.structure.Hasher;
import com.selrobex.memory.structure.input.TapeElementInput;
import com.selrobex.memory.util.Utilities;
import com.selrobex.drasator.plan.eval.operator.mmcollections.HashUtils;

import java.io.IOException;
import java.util.Arrays;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.primitives.Longs;

public abstract class SimpleComparator implements Comparator {

	protected final Hasher mHasher;
	protected final Hasher mPartitionHasher;

	private SimpleComparator(boolean allKeys, int numVars) {
		// Only a one-variable key prefix uses the plain long hash; one-variable allKeys and every
		// multi-variable case use the murmur-style rounds.
		mHasher = !allKeys && numVars == 1 ? singleVarHash : hashMurmur32(numVars, allKeys);
		mPartitionHasher = multiKeyJenkins(numVars);
	}

	public static Comparator allKeys(int solutionVarSize) {
		return create(true, solutionVarSize);
	}

	public static Comparator hashTableUse(int keyPrefixSizeSize) {
		return create(false, keyPrefixSizeSize);
	}

	private static Comparator create(boolean allKeys, int numVars) {
		// A zero or negative variable count is rejected with an IllegalStateException.
		Preconditions.checkState(numVars > 0, "need at least one var");

		if (numVars == 1) {
			return new LongComparator(allKeys);
		}
		return new PrefixComparator(allKeys, numVars);
	}

	private static final class LongComparator extends SimpleComparator {

		private LongComparator(boolean allKeys) {
			super(allKeys, 1);
		}

		@Override
		public int compare(TapeElementInput theLeftTapeElementInput, TapeElementInput theRightTapeElementInput) {
			// Compares as signed longs, so negative values order before positive ones.
			return Longs.compare(theLeftTapeElementInput.readLong(), theRightTapeElementInput.readLong());
		}
	}
	private static final class PrefixComparator extends SimpleComparator {

		private final int mNumVariables;
		/**
		 * Scratch space for both keys that every compare reuses, so one instance cannot serve
		 * concurrent comparisons.
		 */
		private final long[] mBuffer;

		private PrefixComparator(boolean allKeys, int numVars) {
			super(allKeys, numVars);
			Preconditions.checkState(numVars > 1);
			this.mNumVariables = numVars;
			this.mBuffer = new long[numVars * 2];
		}

		@Override
		public int compare(TapeElementInput theLeftTapeElementInput, TapeElementInput theRightTapeElementInput) {

			// Eight times the variable count, computed as a left shift by 3; e.g. 3 variables give
			// 24.
			final int numVarsXEight = Utilities.multiplyIntPowerOfTwoAsInt(mNumVariables, 3);
			theLeftTapeElementInput.readBuffer(mBuffer, 0, numVarsXEight);
			theRightTapeElementInput.readBuffer(mBuffer, numVarsXEight, numVarsXEight);

			int len = mBuffer.length/2;
			// Compares the first numVars longs against the last numVars lexicographically as
			// signed values, so the first differing variable decides.
			return Arrays.compare(mBuffer, 0, len, mBuffer, len, mBuffer.length);
		}
	}

	@Override
	public Hasher getHasher() {
		return mHasher;
	}

	@Override
	public Hasher getPartitionHasher() {
		return mPartitionHasher;
	}

	private static final Hasher singleVarHash = theByteReader -> {

		try {
			return Longs.hashCode(theByteReader.readLong());
		}
		catch (IOException theE) {
			throw Utilities.rethrow(theE);
		}
	};

	private static Hasher hashMurmur32(int numVars, boolean addMultiplicity) {

		// Shift binds after addition, so this is (numVars + 1) * 8 for allKeys and numVars * 8
		// otherwise; e.g. 2 variables with allKeys give 24. It affects only the starting value,
		// and the loop still reads numVars longs.
		final int aLength = numVars + (addMultiplicity ? 1 : 0) << 3;

		return new Hasher() {
			@Override
			public int hash(ByteReader theByteReader) {
				try {

					long seed = -1756908916L;
					final int m = 1540483477;
					final int r = 24;
					final int acc = (int) (seed ^ (aLength * m));

					int h;
					int k;

					h = acc;
					for (int i = 0 ; i < numVars ; i++) {
						long value = theByteReader.readLong();

						// Each long is mixed in two rounds, first its high 32 bits and then its
						// low 32 bits.
						k = (int) (value >> 32);
						h = HashUtils.murmurRound(m, r,  h, k);

						k = (int) (value);
						h = HashUtils.murmurRound(m, r,  h, k);
					}

					return h;
				}
				catch (IOException theE) {
					throw Utilities.rethrow(theE);
				}
			}
		};
	}

	private static Hasher multiKeyJenkins(int numVars) {
		return theByteReader -> {
			try {

				int h;
				int k;

				h = 0;
				for (int i = 0 ; i < numVars ; i++) {
					long value = theByteReader.readLong();
					k = (int) (value >> 32);
					h = HashUtils.jenkinsRound(h, k);
					k = (int) (value);
					h = HashUtils.jenkinsRound(h, k);
				}
				// The final step runs once, after all rounds, on the value accumulated from zero.
				return HashUtils.jenkinsFinal(h);
			}
			catch (IOException theE) {
				throw Utilities.rethrow(theE);
			}
		};
	}
}
