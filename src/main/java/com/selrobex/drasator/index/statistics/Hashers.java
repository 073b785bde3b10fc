package com.selrobex.drasator.index.statistics;

class Hashers {
	/**
	 * A fixed prime number (2^31 - 1) used by the hash functions
	 */
	private static final long PRIME_MODULUS = (1L << 31) - 1;

	interface LongHasher {
		int hash(long theObject, int theRange);
	}

	interface LinearLongHasher extends LongHasher  {
		int coefficient();
	}

	static final class ModHasher implements LinearLongHasher {
		private final int mA;
		ModHasher(int theA) {
			mA = theA;
		}

		@Override
		public int hash(long theObject, int theRange) {
			// Int times long multiplies in long. The high 32 bits are folded in, then the mask
			// keeps 31 bits, so the value is nonnegative.
			long hash = mA * theObject;
			hash += hash >> 32;
			hash &= PRIME_MODULUS;
			// The cast binds before %; the value is below 2^31, so the result is in [0, theRange).
			return (int) hash % theRange;
		}

		@Override
		public int coefficient() {
			return mA;
		}
	}

	// the range is expected to be a power of two, so the modulus is done by masking
	static final class FastModHasher implements LinearLongHasher {
		private final int mA;
		FastModHasher(int theA) {
			mA = theA;
		}

		@Override
		public int hash(long theObject, int theRange) {
			long hash = mA * theObject;
			hash += hash >> 32;
			hash &= PRIME_MODULUS;
			// Correct only for power-of-two ranges: a range of 64 masks with 63.
			return ((int) hash) & (theRange - 1);
		}

		@Override
		public int coefficient() {
			return mA;
		}
	}
}
