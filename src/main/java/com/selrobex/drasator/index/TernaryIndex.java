package com.selrobex.drasator.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.SkippingIterator;

import java.util.List;

/**
 * <p>
 * A {@link NaryIndex} for {@link Quad}s.
 * </p>
 */
public interface TernaryIndex extends NaryIndex<Quad> {

	/**
	 * Return multiple iterators for the index.
	 *
	 * @param theCount desired number of iterators
	 * @param theOpts read options
	 * @param theCheck cancellation token
	 */
	List<SkippingIterator<Quad>> iterators(int theCount, ReadOptions theOpts, CancelCheck theCheck);

	/**
	 * Return iterator over a sample of values in the given range
	 */
	default SkippingIterator<Quad> sampleIterator(Quad theBegin, Quad theEnd, SampleMode mode, long maxSamples, 
			long totalEst, double ratio, CancelCheck check) {
		// By default sampling is rejected. Implementations that support sampled reads must
		// override this.
		throw new UnsupportedOperationException("Sampling reads are not supported");
	}
}
