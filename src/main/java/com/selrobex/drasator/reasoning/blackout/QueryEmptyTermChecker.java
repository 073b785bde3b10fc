package com.selrobex.drasator.reasoning.blackout;

import com.clarkparsia.blackout.EmptyTermChecker;
import com.selrobex.common.base.AutoCloser;
import com.selrobex.common.base.SystemUtil;
import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.common.collect.SkippingIterator;
import com.selrobex.drasator.index.IndexReader;
import com.selrobex.drasator.index.IndexUtils;
import com.selrobex.drasator.index.QuadContexts;
import com.selrobex.drasator.index.SupportsContext;
import com.selrobex.drasator.index.UnaryCount;
import com.selrobex.drasator.index.UnaryCounts;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.drasator.stark.Values;

import java.util.function.BiPredicate;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks if a type or a property is empty in the data, i.e. whether an instance of the IRI exists.
 *
 */
public class QueryEmptyTermChecker implements EmptyTermChecker {

	private static final Logger LOGGER = LoggerFactory.getLogger(EmptyTermChecker.class);

    /**
     * The capacity is read once per instance from a system property and defaults to 1024 entries.
     */
    private final int EMPTY_PREDICATES_CACHE_SIZE = SystemUtil.getPropertyAsInt("com.drasator.reasoning.empty.cache.capacity",1024);

    /**
     * Types and properties share this one cache, keyed only by the IRI string. A term answered
     * first as a type returns that cached answer when asked as a property, and the reverse.
     */
    private final Cache<String, Boolean> mCache = Caffeine.newBuilder()
													.initialCapacity(32)
													.maximumSize(EMPTY_PREDICATES_CACHE_SIZE)
													.build();

	private final IndexReader mReader;

	private final ContainmentCheck<UnaryCount> mTypes;
	private final ContainmentCheck<UnaryCount> mProperties;

	public QueryEmptyTermChecker(IndexReader reader, QuadContexts graphs, CancelCheck check) {
		mReader = reader;
        // Matches compare only getX, the ID, so the count fields of a probe do not affect the
        // result.
        mTypes = new ContainmentCheck<>(IndexUtils.types(reader, graphs, check), (u, v) -> u.getX() == v.getX());
        mProperties = new ContainmentCheck<>(IndexUtils.predicatesWithContexts(reader, graphs, check), (u, v) -> u.getX() == v.getX());
	}

	/**
	 * Returns TRUE for empty. The probe's count fields are placeholders, because equality compares
	 * only the ID.
	 */
	private Boolean isEmptyInData(String term, ContainmentCheck<UnaryCount> checker) {
        long id = mReader.getMappings().getID(Values.iri(term));
        // the IRI is not in the dictionary
        if (id == -3L) {
            LOGGER.trace("{} is empty", term);
            return Boolean.TRUE;
        }
        // create a placeholder unary count to look up the id
        boolean result = checker.test(UnaryCounts.create(id, 0L, -2L));
        // result is true when the term was found in the data, so it is negated before returning.
        if (!result) {
            LOGGER.trace("{} is empty", term);
        }
        else {
            LOGGER.trace("{} is not empty", term);
        }

        return !result;
	}

	@Override
	public boolean isEmptyType(String type) {
		// The lookup runs only on a cache miss. After that the answer stays fixed until the entry
		// is evicted.
		return Boolean.TRUE.equals(mCache.get(type, t -> isEmptyInData(t, mTypes)));
	}

	@Override
	public boolean isEmptyProperty(String property) {
		return Boolean.TRUE.equals(mCache.get(property, t -> isEmptyInData(t, mProperties)));
	}

	@Override
	public void close() throws Exception {
        // Both iterators are closed, and the checker must not be used afterward.
        AutoCloser.close(mTypes, mProperties);
	}

	/**
	 * Answers membership by moving one sorted iterator forward. Ascending probes cost a single
	 * pass, while a probe lower than the last element seen forces a reset. The mutable iterator
	 * state means calls must not overlap.
	 */
	private static final class ContainmentCheck<T extends SupportsContext> implements Predicate<T>, AutoCloseable {

		private final SkippingIterator<T> mIterator;
		private final BiPredicate<T, T> mEquality;
		private T mLast;

		ContainmentCheck(SkippingIterator<T> theIterator, BiPredicate<T, T> theEquality) {
			mIterator = theIterator;
			mEquality = theEquality;
		}

		@Override
		public boolean test(T element) {
			// if we don't have anything yet, or the data are not something we can skip forward,
			// then start over
			if (mLast == null || mIterator.comparator().compare(mLast, element) >= 0) {
				// A null mLast, whether this is the first call or the previous call found nothing,
				// also starts over from the beginning.
				mIterator.reset();
			}

			// The element at or past the probe is consumed here. It is kept in mLast so the next
			// probe can tell whether skipping forward is still valid.
			if (mIterator.skipTo(element)) {
				// by principle of trichotomy, if find something that is not equal, then only bigger
				// elements can come after it. we still need to know what that bigger element was though!
				mLast = mIterator.next();
				return mEquality.test(mLast, element);
			}

			// The iterator is exhausted, so the next test resets it.
			mLast = null;
			return false;
		}

		@Override
		public void close() {
			mIterator.close();
		}
	}
}
