package com.selrobex.drasator.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.SkippingIterator;

/**
 * <p>An iterator builder; this is a convenience class for building an iterator over an index in a given {@link IndexOrder}.</p>
 */
public interface IteratorBuilder<T extends SupportsContext> {

	/**
	 * <p>Create an iterator builder using the default index read options.</p>
	 *
	 * @param theReader
	 *            the index reader
	 * @param theOrder
	 *            the order to use
	 * @param theCheck
	 *            the cancel check
	 * @param <T>
	 *            the type of SupportsContext
	 * @return the builder
	 */
	static <T extends SupportsContext> IteratorBuilder create(final IndexReader theReader,
	                                                             final IndexOrder theOrder,
	                                                             final CancelCheck theCheck) {

		// Asks for precise counts and uses the cache of the default read options.
		return create(theReader, theOrder, CountsRequired.Yes, NaryIndex.DEFAULT_READ_OPTS.cache, theCheck);
	}

	/**
	 * <p>Create an iterator builder using the default index read options.</p>
	 *
	 * @param theReader
	 *            the index reader
	 * @param theOrder
	 *            the order to use
	 * @param thePreciseCounts
	 *            whether counts are required
	 * @param theCheck
	 *            the cancel check
	 * @param <T>
	 *            the type of SupportsContext
	 * @return the builder
	 */
	static <T extends SupportsContext> IteratorBuilder create(final IndexReader theReader,
	                                                             final IndexOrder theOrder,
	                                                             final CountsRequired thePreciseCounts,
	                                                             final CancelCheck theCheck) {

		// Passes the default read options through unchanged.
		return create(theReader, theOrder, thePreciseCounts, NaryIndex.DEFAULT_READ_OPTS, theCheck);
	}

	/**
	 * <p>Create an iterator builder using the given backend cache.</p>
	 *
	 * @param theReader
	 *            the index reader
	 * @param theOrder
	 *            the order to use
	 * @param thePreciseCounts
	 *            whether counts are required
	 * @param theCache
	 *            the cache to use
	 * @param theCheck
	 *            the cancel check
	 * @param <T>
	 *            the type of SupportsContext
	 * @return the builder
	 */
	static <T extends SupportsContext> IteratorBuilder create(final IndexReader theReader,
	                                                             final IndexOrder theOrder,
	                                                             final CountsRequired thePreciseCounts,
	                                                             final BackendCache theCache,
	                                                             final CancelCheck theCheck) {
		// Only the cache is taken from the caller; the second read option is always false.
		return create(theReader, theOrder, thePreciseCounts, new ReadOptions(theCache, false), theCheck);
	}

	/**
	 * <p>Create an iterator builder using the provided index read options.</p>
	 *
	 * @param theReader
	 *            the index reader
	 * @param theOrder
	 *            the order to use
	 * @param thePreciseCounts
	 *            whether counts are required
	 * @param theReadOpts
	 *            the options to use
	 * @param theCheck
	 *            the cancel check
	 * @param <T>
	 *            the type of SupportsContext
	 * @return the builder
	 */
	@SuppressWarnings("unchecked")
	static <T extends SupportsContext> IteratorBuilder create(final IndexReader theReader,
	                                                             final IndexOrder theOrder,
	                                                             final CountsRequired thePreciseCounts,
	                                                             final ReadOptions theReadOpts,
	                                                             final CancelCheck theCheck) {
		// An order the reader does not hold is served by the grouping builder. It gets the
		// caller's cache, but its second read option is forced to false.
		if (!theReader.getOrders().contains(theOrder)) {
			return (IteratorBuilder<T>) new GroupingIteratorBuilder<T>(theReader,
			                                                           theOrder,
			                                                           thePreciseCounts,
			                                                           new ReadOptions(theReadOpts.cache, false),
			                                                           theCheck);
		}

		final boolean aContextFirst = theOrder.isContextFirst();

		// The context order reads directly from the context index and needs no nested context
		// builder.
		if (theOrder == IndexOrder.C) {
			// The double cast through the raw type is needed because the concrete builders fix
			// their own element type, which cannot be matched to T. The conversion stays
			// unchecked.
			return (IteratorBuilder<T>) (IteratorBuilder) new IteratorBuilders.ContextIterBuilder(theReader, theReader.getContextIndex(), theReadOpts, theCheck);
		}

		// Built for every order except C, but only the context-first builders receive it. Because
		// it asks for IndexOrder.C, the recursion ends at the C branch, or at the grouping builder
		// if the reader has no C order.
		@SuppressWarnings("unchecked")
		final IteratorBuilder<ContextCount> aContextIteratorBuilder = (IteratorBuilder<ContextCount>) create(theReader,
		                                                                                                     IndexOrder.C,
		                                                                                                     CountsRequired.No,
		                                                                                                     theReadOpts,
		                                                                                                     theCheck);

		if (theOrder.isTernary()) {
			final TernaryIndex aIndex = theReader.getTernaryIndex(theOrder);

			if (aContextFirst) {
				return (IteratorBuilder<T>) (IteratorBuilder) new IteratorBuilders.ContextFirstTernaryBuilder(theReader, aIndex, aContextIteratorBuilder, theReadOpts, theCheck);
			}
			else {
				return (IteratorBuilder<T>) (IteratorBuilder) new IteratorBuilders.ContextLastTernaryBuilder(theReader, aIndex, theReadOpts, theCheck);
			}
		}
		else if (theOrder.isBinary()) {
			final BinaryIndex aIndex = theReader.getBinaryIndex(theOrder);

			if (aContextFirst) {
				return (IteratorBuilder<T>) (IteratorBuilder) new IteratorBuilders.ContextFirstBinaryBuilder(theReader, aIndex, aContextIteratorBuilder, theReadOpts, theCheck);
			}
			else {
				return (IteratorBuilder<T>) (IteratorBuilder) new IteratorBuilders.ContextLastBinaryBuilder(theReader, aIndex, theReadOpts, theCheck);
			}
		}
		else if (theOrder.isUnary()) {
			final UnaryIndex aIndex = theReader.getUnaryIndex(theOrder);

			if (aContextFirst) {
				return (IteratorBuilder<T>) (IteratorBuilder) new IteratorBuilders.ContextFirstUnaryBuilder(theReader, aIndex, aContextIteratorBuilder, theReadOpts, theCheck);
			}
			else {
				return (IteratorBuilder<T>) (IteratorBuilder) new IteratorBuilders.ContextLastUnaryBuilder(theReader, aIndex, theReadOpts, theCheck);
			}
		}

		// Reached only when the order is neither ternary, binary nor unary.
		throw new IllegalStateException("Unrecognized index order: " + theOrder);
	}

	static <T extends SupportsContext> SampleIteratorBuilder createSampling(final IndexReader theReader,
	                                                                        final IndexOrder theOrder,
	                                                                        final CancelCheck theCheck) {
		// sampling is only supported on ternary orders present in the index
		if (!theReader.getOrders().contains(theOrder) || !theOrder.isTernary()) {
			throw new IllegalStateException("Unsupported index order for sampling: " + theOrder);
		}

		// Sampling always runs with the backend cache disabled and the second read option false.
		final ReadOptions theCache = new ReadOptions(BackendCache.Disabled, false);

		// This goes through create, so a reader without a C order gets a grouping builder here.
		final IteratorBuilder<ContextCount> aContextIteratorBuilder = create(theReader,
		                                                                     IndexOrder.C,
		                                                                     CountsRequired.No,
		                                                                     theCache,
		                                                                     theCheck);

		final TernaryIndex aIndex = theReader.getTernaryIndex(theOrder);

		// Only context-first orders use the context builder.
		if (theOrder.isContextFirst()) {
			return new IteratorBuilders.ContextFirstSampleTernaryBuilder(theReader, aIndex, aContextIteratorBuilder, theCache, theCheck);
		}
		else {
			return new IteratorBuilders.ContextLastSampleTernaryBuilder(theReader, aIndex, theCache, theCheck);
		}
	}

	/**
	 * The default create passes Yes; the nested context builders always pass No.
	 */
	enum CountsRequired {
		Yes, No
	}

	/**
	 * Return the built iterator
	 *
	 * @return the iterator
	 */
	SkippingIterator<T> iterator();

	/**
	 * Set the first value for the iteration
	 *
	 * @param theResource the resource
	 * @return the builder
	 */
	IteratorBuilder<T> first(long theResource);

	/**
	 * Set the second value for the iteration
	 *
	 * @param theResource the resource
	 * @return the builder
	 */
	IteratorBuilder<T> second(long theResource);

	/**
	 * Set the third value for the iteration
	 *
	 * @param theResource the resource
	 * @return the builder
	 */
	IteratorBuilder<T> third(long theResource);

	/**
	 * Set the context(s) we're querying in
	 *
	 * @param theContexts the contexts
	 * @return the builder
	 */
	IteratorBuilder<T> contexts(QuadContexts theContexts);

	interface SampleIteratorBuilder extends IteratorBuilder<Quad> {

		SampleIteratorBuilder mode(SampleMode theMode);

		SampleIteratorBuilder samples(long theSamples);

		SampleIteratorBuilder estimatedTotal(long theEstimatedTotal);

		SampleIteratorBuilder ratio(double theRatio);

	}
}
