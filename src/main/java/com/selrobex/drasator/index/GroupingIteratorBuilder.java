package com.selrobex.drasator.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.disk.compression.BinaryTransformer;
import com.selrobex.drasator.index.disk.compression.BinaryTransformers;
import com.selrobex.drasator.index.disk.compression.QuadTransformer;
import com.selrobex.drasator.index.disk.compression.QuadTransformers;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;

import shadow.com.google.common.google.common.collect.ImmutableSet;

/**
 * <p>
 * Implementation of aggregation (the simplest kind of analytics) over existing indexes.
 * </p>
 * <p>
 * We use an {@link IteratorBuilder} to read data from a sorted index that is already present.
 * If our {@link #mTargetOrder} is missing from the Index layout, we aggregate counts of some
 * other matching index.
 * </p>
 * <p>
 * There are the following cases:
 * </p>
 * <ul>
 * <li>The desired index is present. Use it directly and forward the results.</li>
 * <li>The reader has a single context, or a single context is requested, and a suitable index
 * order is present. Use it directly and forward the results.</li>
 * <li>A different index exists which we can aggregate into the result. Read the base index
 * sorted by as much as possible of the desired output order (a partial comparator),
 * aggregating counts and forwarding when the first n parts of the desired order change.</li>
 * </ul>
 * <p>
 * See {@link GroupingSpec} for semantics of the parameters that drive the actual aggregation
 * operation.
 * </p>
 *
 * @param <T>
 *            the output type of the iterator
 *
 * @see GroupingIteratorBuilder.GroupingSpec
 * @see #GROUP_TABLE
 * @see #iterator()
 */
final class GroupingIteratorBuilder<T extends SupportsContext> implements IteratorBuilder<T>
{

	/**
	 * <p>
	 * Rows are the non-ternary target orders, columns the source orders from which the target can
	 * be aggregated on-the-fly, with the {@link GroupingSpec} needed to do it. A missing entry
	 * means lack of support. See {@link #specFor} for the supported conversions.
	 * </p>
	 */
	private static final EnumMap<IndexOrder, EnumMap<IndexOrder, GroupingSpec>> GROUP_TABLE;

	static {
		// Built once at class load. Ternary targets get no row, so a lookup for them returns null.
		GROUP_TABLE = new EnumMap<>(IndexOrder.class);
		for (final IndexOrder aOrder : IndexOrder.values()) {
			final EnumMap<IndexOrder, GroupingSpec> aAggregationSpecMap = initSpec(aOrder);
			if (aAggregationSpecMap != null) {
				GROUP_TABLE.put(aOrder, aAggregationSpecMap);
			}
		}
	}

	private final IndexReader mReader;

	private final IndexOrder mTargetOrder;

	/**
	 * Recorded by first and second, 0 until set. Forwarded as bound positions to whichever builder
	 * iterator() ends up using.
	 */
	long x = 0L, y = 0L;

	/**
	 * Stays NO_CONTEXT unless contexts is called. It is forwarded to every underlying builder and
	 * checked in iterator() for a single requested context.
	 */
	private QuadContexts c = QuadContexts.NO_CONTEXT;

	private final IteratorBuilder.CountsRequired mCountsRequired;

	private final  CancelCheck mCancelCheck;

	private final ReadOptions mReadOptions;

	/**
	 * <p>
	 * Initialize the row of a particular {@link #mTargetOrder} aggregation target.
	 * </p>
	 *
	 * @param theTarget the desired aggregation to be read out
	 * @return the row of the {@link #GROUP_TABLE aggregation table} corresponding to <code>theTarget</code>, or <code>null</code> for ternary targets; map keys represent source index orders that support aggregation, map values the specifications of methods needed to traverse source index orders and re-create count aggregations to be streamed
	 */
	private static EnumMap<IndexOrder, GroupingSpec> initSpec(final IndexOrder theTarget) {
		// Ternary targets are never aggregated here; they are always read from their own index.
		if (theTarget.isTernary()) {
			return null;
		}
		final EnumMap<IndexOrder, GroupingSpec> aTargetMap = new EnumMap<>(IndexOrder.class);
		// A source can only be grouped down to a target of equal or lower arity.
		Stream.of(IndexOrder.values())
			.filter(theCandidate -> theCandidate.getArity() >= theTarget.getArity())
			.forEach(theSource -> {
				final GroupingSpec aSpec = specFor(theTarget, theSource);
				if (aSpec != null) {
					aTargetMap.put(theSource, aSpec);
				}
			});

		return aTargetMap;
	}

	private static GroupingSpec specFor(final IndexOrder theTarget, final IndexOrder theSource) {
		// Supported conversions: a context target from any context-first source, a unary target
		// from a source whose unary prefix it is, and a binary target from a source whose binary
		// prefix it is. Every other pair returns null and gets no table entry.
		switch (theTarget.getArity()) {
			case 0:
				if (theSource.isContextFirst()) {
					switch (theSource.getArity()) {
						case 1:
							// The minimum input keeps only the context with zero ids, so a skip
							// lands on the first entry of that context. The increment moves to
							// context + 1, past the whole group; for example, context 7 resumes at
							// context 8.
							return new GroupingSpec<ContextCount, UnaryCount>((element, theCxt) -> UnaryCounts.create(0L, 0L, element.getContext()),
							                                 (element, count) -> ContextCounts.create(count, element.getContext()),
							                                 element -> UnaryCounts.create(0L, element.getContext() + 1L));
						case 2:
							final BinaryTransformer aT2 = BinaryTransformers.getTransformer(theSource);
							return new GroupingSpec<ContextCount, BinaryCount>((element, theCxt) -> aT2.create(0L, 0L, 0L, element.getContext()),
							                                 (element, count) -> ContextCounts.create(count, element.getContext()),
							                                 element -> aT2.create(0L, 0L, element.getContext() + 1L));
						case 3:
							final QuadTransformer aT3 = QuadTransformers.getTransformer(theSource);
							return new GroupingSpec<ContextCount, Quad>((element, theCxt) -> aT3.create(0L, 0L, 0L, element.getContext()),
							                                 (quad, count) -> ContextCounts.create(count, quad.getContext()),
							                                 quad -> aT3.create(0L, 0L, 0L, quad.getContext() + 1L));
					}
				}
				break;
			case 1:
				// The source must start with the target's position, so each group of equal target
				// values is contiguous in the source.
				if (theTarget == IndexOrders.getUnaryPrefix(theSource)) {
					switch (theSource.getArity()) {
						case 1:
							assert !theTarget.hasContext();
							// Incrementing X resumes at the next X, skipping every entry that
							// shares the current one; for example, X 5 resumes at X 6.
							return new GroupingSpec<UnaryCount, UnaryCount>((element, theCxt) -> UnaryCounts.create(element.getX(), 0L,
							                                                                         context(theCxt, element, theTarget)),
							                                 (element, count) -> UnaryCounts.create(element.getX(), count,
							                                                                               context(element, theTarget)),
							                                 element -> UnaryCounts.create(element.getX() + 1, 0L,
							                                                                      context(element, theTarget)));
						case 2: {
							final BinaryTransformer aSourceT = BinaryTransformers.getTransformer(theSource);
							return new GroupingSpec<UnaryCount, BinaryCount>((element, theCxt) -> aSourceT.create(element.getX(), 0L, 0L,
							                                                                      context(theCxt, element,
							                                                                                     theTarget)),
							                                 (element, count) -> UnaryCounts.create(aSourceT.getX(element), count,
							                                                                               context(element,
							                                                                                              theTarget)),
							                                 element -> aSourceT.create(aSourceT.getX(element) + 1, 0L,
							                                                                   0L, context(element, theTarget)));
						}
						case 3: {
							final QuadTransformer aSourceT = QuadTransformers.getTransformer(theSource);
							// The increment zeroes the lower positions and bumps X, so all quads
							// with the current X are skipped in one seek.
							return new GroupingSpec<UnaryCount, Quad>((element, theCxt) -> aSourceT.create(element.getX(), 0L,
							                                                                          0L,
							                                                                          context(theCxt, element,
							                                                                                         theTarget)),
							                                 (quad, count) -> UnaryCounts.create(aSourceT.getX(quad), count,
							                                                                            context(quad, theTarget)),
							                                 quad -> aSourceT.create(aSourceT.getX(quad) + 1, 0L,
							                                                                0L, context(quad, theTarget)));
						}
					}
				}
				break;
			case 2:
				final BinaryTransformer aTargetT = BinaryTransformers.getTransformer(theTarget);
				// The source must start with the target's two positions, so each group of equal
				// target pairs is contiguous.
				if (theTarget == IndexOrders.getBinaryPrefix(theSource)) {
					switch (theSource.getArity()) {
						case 2: {
							// binary index
							assert !theTarget.hasContext();
							final BinaryTransformer aSourceT = BinaryTransformers.getTransformer(theSource);
							// Groups share X and Y. The increment bumps Y and zeroes the third
							// position; for example, a group at (5, 7) resumes at (5, 8, 0).
							return new GroupingSpec<BinaryCount, BinaryCount>((element, theCxt) -> aSourceT.create(aTargetT.getX(element),
							                                                                      aTargetT.getY(element),
							                                                                      0L,
							                                                                      context(theCxt, element,
							                                                                                     theTarget)),
							                                 (element, count) -> aTargetT.create(aSourceT.getX(element),
							                                                                            aSourceT.getY(element),
							                                                                            count,
							                                                                            context(element, theTarget)),
							                                 element -> aSourceT.create(aSourceT.getX(element),
							                                                                   aSourceT.getY(element) + 1,
							                                                                   0L, context(element, theTarget)));
						}
						case 3: {
							// ternary index
							final QuadTransformer aSourceT = QuadTransformers.getTransformer(theSource);
							return new GroupingSpec<BinaryCount, Quad>((element, theCxt) -> aSourceT.create(aTargetT.getX(element),
							                                                                      aTargetT.getY(element),
							                                                                      0L,
							                                                                      context(theCxt, element,
							                                                                                     theTarget)),
							                                 (quad, count) -> aTargetT.create(aSourceT.getX(quad),
							                                                                         aSourceT.getY(quad),
							                                                                         count,
							                                                                         context(quad, theTarget)),
							                                 quad -> aSourceT.create(aSourceT.getX(quad),
							                                                                aSourceT.getY(quad) + 1,
							                                                                0L, context(quad, theTarget)));
						}
					}
				}
				break;
		}
		return null;
	}

	/**
	 * -2 means no context is fixed from outside. A fixed context always wins; otherwise the
	 * element's context is used only when the target order carries one. For example, a fixed
	 * context of 9 yields 9 for every element.
	 */
	private static long context(final long theExternalContext, final SupportsContext theElement, final IndexOrder theOrder) {
		if (theExternalContext != -2L) {
			return theExternalContext;
		}
		return theOrder.hasContext() ? theElement.getContext() : -2L;
	}

	/**
	 * Targets without a context always get -2, whatever the element holds.
	 */
	private static long context(final SupportsContext theElement, final IndexOrder theOrder) {
		return theOrder.hasContext() ? theElement.getContext() : -2L;
	}

	/**
	 * The functions driving the aggregation of a source order <code>I</code> into a target order <code>T</code>.
	 */
	private static final class GroupingSpec<T, I>
	{

		/**
		 * Builds the smallest source element for an output element, using the given external
		 * context.
		 */
		final BiFunction<T, Long, I> mMinInputFromOutput;

		/**
		 * Builds the output element for a source element and its aggregated count.
		 */
		final BiFunction<I, Long, T> mAssignCount;

		/**
		 * Returns the source element following the group of the given source element.
		 */
		final Function<I, I> mIncrement;

		GroupingSpec(final BiFunction<T, Long, I> theMinInputFromOutput,
		             final BiFunction<I, Long, T> theAssignCount,
		             final Function<I, I> theIncrement) {
			mMinInputFromOutput = theMinInputFromOutput;
			mAssignCount = theAssignCount;
			mIncrement = theIncrement;
		}

		/**
		 * @return a function building the output element for a source element with a count of 1
		 */
		Function<I, T> getOutputWithoutCount() {
			// Used when counts are not required: every group is emitted with a placeholder count
			// of 1.
			return input -> mAssignCount.apply(input, 1L);
		}

		/**
		 * @param <T>
		 *            the index output type
		 * @param <I>
		 *            the source element type
		 * @param theExistingOrder
		 *            the index order of the source from which aggregates will be streamed
		 * @param theNeededOrder
		 *            target index order which we need to stream
		 * @return the corresponding {@link GroupingSpec}, or <code>null</code> if the aggregation
		 *         is not supported
		 */
		private static <T extends IndexCount, I> GroupingSpec<T, I> get(final IndexOrder theExistingOrder,
		                                                                final IndexOrder theNeededOrder) {
			// Null both for ternary targets, which have no row, and for sources the row does not
			// list.
			final EnumMap<IndexOrder, GroupingSpec> aOrderMap = GROUP_TABLE.get(theNeededOrder);
			return aOrderMap == null ? null : aOrderMap.get(theExistingOrder);
		}
	}

	GroupingIteratorBuilder(final IndexReader theReader, final IndexOrder theAggregateOrder,
	                        final CountsRequired theCountsRequired, final ReadOptions theReadOptions, final CancelCheck theCheck) {
		mReader = theReader;
		mTargetOrder = theAggregateOrder;
		mCountsRequired = theCountsRequired;
		mReadOptions = theReadOptions;
		mCancelCheck = theCheck;
	}

	@Override
	public SkippingIterator<T> iterator() {
		// check if we can fix the computation order to speed up context scans
		IndexOrder aAggOrder = mTargetOrder;
		IndexOrder aOrder = null;
		long aFixedContext = -2L;

		// The target order is stored, so no aggregation is needed.
		if (mReader.getOrders().contains(mTargetOrder)) {
			return IteratorBuilder.create(mReader, mTargetOrder, mCountsRequired, mReadOptions, mCancelCheck)
			                      .first(x).second(y).contexts(c).iterator();
		}
		else if (mReader.hasSingleContext()) {
			// we might select the context-first pendant if it's present
			aOrder = IndexOrders.selectWithContext(mReader, mTargetOrder);
			// Recorded even when no context-first order is found, so the aggregation below keeps
			// this context on its output.
			aFixedContext = mReader.getSingleContext();
			if (aOrder != null) {
				return IteratorBuilder.create(mReader, aOrder, mCountsRequired, mReadOptions, mCancelCheck)
				                      .first(x).second(y).contexts(c).iterator();
			}
			// Without a direct order, aggregate into the context-first form of a context-last
			// target.
			aAggOrder = IndexOrders.makeContextFirstIf(mTargetOrder, IndexOrder::isContextLast);
		}

		else if (!c.isWildcard() && c.isSingleton()) {
			// we might select the context-first pendant if it's present
			// aggregate the context-first and convert on-the-fly
			aAggOrder = IndexOrders.makeContextFirstIf(mTargetOrder, IndexOrder::isContextLast);
			aOrder = IndexOrders.selectOrder(mReader, mTargetOrder);
			// A singleton that is not a wildcard holds exactly one id at index 0.
			aFixedContext = c.included[0];

			if (aOrder != null) {
				return IteratorBuilder.create(mReader, aOrder, mCountsRequired, mReadOptions, mCancelCheck)
				                      .first(x).second(y).contexts(c).iterator();
			}
		}

		// pick the lowest-arity existing source order we can aggregate from, and its spec

		final EnumMap<IndexOrder, GroupingSpec> aOrderMap = GROUP_TABLE.get(aAggOrder);
		// aOrder is always null here, because every branch that set it non-null returned. The loop
		// keeps the lowest-arity stored source; on equal arity the strict comparison keeps the
		// first one in enum order.
		GroupingSpec aSpec = null;
		if (aOrderMap != null) {
			for (final Map.Entry<IndexOrder, GroupingSpec> aEntry : aOrderMap.entrySet()) {
				if (mReader.getOrders().contains(aEntry.getKey())
				    && (aOrder == null || aEntry.getKey().getArity() < aOrder.getArity())) {
					aOrder = aEntry.getKey();
					aSpec = aEntry.getValue();
				}
			}
		}
		// No stored source order has a spec for this target.
		if (aOrder == null) {
			throw new IllegalArgumentException(mTargetOrder
			                                   + " cannot be aggregated on-the-fly from the existing indexes");
		}

		final Comparator aAggregateComparator = IndexOrders.getComparator(mTargetOrder);
		// Compares only the source positions shared with the target, so a change in its result
		// marks a group boundary.
		final Comparator aPartialComparator = IndexOrders.getPartialComparator(aOrder, mTargetOrder);
		final SkippingIterator aSourceIterator = createSourceIterator(aOrder);
		// With counts, each group's counts are summed; without them, the increment seeks past each
		// group and it is emitted with count 1.
		switch (mCountsRequired) {
			case Yes:
				return new StreamingCountingIndexIterator<>(aAggregateComparator, aSourceIterator, aPartialComparator,
				                                                   aSpec.mMinInputFromOutput, aSpec.mAssignCount, aFixedContext);
			default:
				return new StreamingGroupingIndexIterator<>(aAggregateComparator, aSourceIterator, aPartialComparator,
				                                                   aSpec.mMinInputFromOutput, aSpec.mIncrement,
				                                                   aSpec.getOutputWithoutCount(), aFixedContext);
		}
	}

	private SkippingIterator<T> createSourceIterator(final IndexOrder theOrder)
	{
		// bind the target's fixed positions at their place in the source order
		switch (theOrder) {
			// Sources with one position bind only the first one; y is not used for them.
			case SC:
			case S:
			case PC:
			case P:
			case OC:
			case O:
				return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mReadOptions, mCancelCheck)
				                      .first(x).contexts(c).iterator();
			case POS:
			case POSC:
				if (mTargetOrder.getArity() == 1) {
					assert ImmutableSet.of(IndexOrder.P, IndexOrder.PC, IndexOrder.P_NOC)
					                   .contains(mTargetOrder);
					return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mReadOptions, mCancelCheck)
					                      .second(x).contexts(c).iterator();
				}
				else if (mTargetOrder.getArity() == 2) {
					assert ImmutableSet.of(IndexOrder.PO, IndexOrder.POC, IndexOrder.PO_NOC)
					                   .contains(mTargetOrder);
					return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mReadOptions, mCancelCheck)
					                      .second(x).third(y).contexts(c).iterator();
				}
				// fall through
			case OSP:
			case OSPC:
				if (mTargetOrder.getArity() == 1) {
					assert ImmutableSet.of(IndexOrder.O, IndexOrder.OC, IndexOrder.O_NOC)
					                   .contains(mTargetOrder);
					return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mReadOptions, mCancelCheck)
					                      .third(x).contexts(c).iterator();
				}
				else if (mTargetOrder.getArity() == 2) {
					assert ImmutableSet.of(IndexOrder.OS, IndexOrder.OC, IndexOrder.OS_NOC, IndexOrder.OSC)
					                   .contains(mTargetOrder);
					return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mReadOptions, mCancelCheck)
					                      .third(y).first(x).contexts(c).iterator();
				}
				// fall through
			case PSO:
			case PSOC:
				assert ImmutableSet.of(IndexOrder.P, IndexOrder.PC, IndexOrder.P_NOC,
				                          IndexOrder.PS, IndexOrder.PSC, IndexOrder.PS_NOC)
				                   .contains(mTargetOrder);
				if (mTargetOrder.getArity() == 1) {
					return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mReadOptions, mCancelCheck)
					                      .second(x).contexts(c).iterator();
				}
				else if (mTargetOrder.getArity() == 2) {
					return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mReadOptions, mCancelCheck)
					                      .first(x).second(y).contexts(c).iterator();
				}
				// fall through
			case SPC:
			case SP:
				if (mTargetOrder.getArity() == 1) {
					assert ImmutableSet.of(IndexOrder.S, IndexOrder.S_NOC)
					                   .contains(mTargetOrder);
					return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mReadOptions, mCancelCheck)
					                      .first(x).contexts(c).iterator();
				}
				else if (mTargetOrder.getArity() == 2) {
					assert !mTargetOrder.hasContext();
					return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mReadOptions, mCancelCheck)
					                      .first(x).second(y).contexts(c).iterator();
				}
				// fall through
			case POC:
			case PO:
				if (mTargetOrder.getArity() == 1) {
					assert ImmutableSet.of(IndexOrder.P, IndexOrder.P_NOC)
					                   .contains(mTargetOrder);
					return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mReadOptions, mCancelCheck)
					                      .second(x).contexts(c).iterator();
				}
				else if (mTargetOrder.getArity() == 2) {
					assert !mTargetOrder.hasContext();
					return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mReadOptions, mCancelCheck)
					                      .first(x).second(y).contexts(c).iterator();
				}
				// fall through
			case PSC:
			case PS:
				if (mTargetOrder.getArity() == 1) {
					return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mReadOptions, mCancelCheck)
					                      .second(x).contexts(c).iterator();
				}
				else if (mTargetOrder.getArity() == 2) {
					assert !mTargetOrder.hasContext();
					return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mReadOptions, mCancelCheck)
					                      .first(x).second(y).contexts(c).iterator();
				}
				// fall through
			case OSC:
			case OS:
				if (mTargetOrder.getArity() == 1) {
					return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mReadOptions, mCancelCheck)
					                      .second(x).contexts(c).iterator();
				}
				else if (mTargetOrder.getArity() == 2) {
					assert !mTargetOrder.hasContext();
					return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mReadOptions, mCancelCheck)
					                      .first(x).second(y).contexts(c).iterator();
				}

				// context target: bind only the first position
				return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mReadOptions, mCancelCheck)
				                      .first(x).contexts(c).iterator();
			// Every other source binds the first two positions.
			default:
				return IteratorBuilder.create(mReader, theOrder, mCountsRequired, mReadOptions, mCancelCheck)
				                      .first(x).second(y).contexts(c).iterator();
		}
	}

	/**
	 * Groups an SPO-sorted quad stream by context and emits each context once with count 1. -2
	 * leaves the context unfixed, so each output takes the quad's context.
	 */
	static SkippingIterator<ContextCount> selectGroupingContextIterator(final SkippingIterator<Quad> theBaseIterator) {
		final GroupingSpec<ContextCount, Quad> aSpec = GroupingSpec.get(IndexOrder.SPO, IndexOrder.C);
		// Holds only if the table has an entry from SPO to C.
		assert aSpec != null;

		return new StreamingGroupingIndexIterator<>(IndexOrders.getComparator(IndexOrder.C),
		                                                   theBaseIterator,
		                                                   IndexOrders.getPartialComparator(IndexOrder.SPO, IndexOrder.C),
		                                                   aSpec.mMinInputFromOutput,
		                                                   aSpec.mIncrement,
		                                                   aSpec.getOutputWithoutCount(),
		                                                   -2L);
	}

	/**
	 * Same grouping as above, but the counts of each context's quads are summed.
	 */
	static <T extends SupportsContext> SkippingIterator<ContextCount> selectCountingContextIterator(final SkippingIterator<Quad> theBaseIterator) {
		final GroupingSpec<ContextCount, Quad> aSpec = GroupingSpec.get(IndexOrder.SPO, IndexOrder.C);
		assert aSpec != null;

		return new StreamingCountingIndexIterator<>(IndexOrders.getComparator(IndexOrder.C),
		                                                   theBaseIterator,
		                                                   IndexOrders.getPartialComparator(IndexOrder.SPO, IndexOrder.C),
		                                                   aSpec.mMinInputFromOutput,
		                                                   aSpec.mAssignCount,
		                                                   -2L);
	}

	@Override
	public IteratorBuilder<T> first(final long theX) {
		// Returns this for chaining; the value is only read when iterator() runs.
		x = theX;
		return this;
	}

	@Override
	public IteratorBuilder<T> second(final long theY) {
		y = theY;
		return this;
	}

	@Override
	public IteratorBuilder<T> third(final long theZ) {
		// Targets handled here are never ternary, so only two bound positions are ever recorded.
		throw new IllegalArgumentException("This builder should not be used to build ternary index orders");
	}

	@Override
	public IteratorBuilder<T> contexts(final QuadContexts contexts) {
		c = contexts;
		return this;
	}
}
