package com.selrobex.drasator.index;

/**
 * How a ternary index is sampled. The native storage receives the mode by its ordinal, so the order of the constants
 * must not change.
 */
public enum SampleMode {
	/**
	 * Simple random sampling: each entry of the range is equally likely to be in the sample
	 */
	RANDOM,
	/**
	 * Weighted random sampling by storage file (SST): whole files are picked at random and read, which is faster but
	 * less uniform
	 */
	SSTWRS,
	/**
	 * The fastest sample the storage can give, e.g. the first entries of the files picked; used by the statistics
	 */
	FAST
}
