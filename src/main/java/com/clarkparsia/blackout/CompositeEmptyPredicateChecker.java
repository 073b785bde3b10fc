/*
 * Wraps a list of EmptyTermChecker instances and forwards getView and close to every one of them.
 * getView builds a new composite from each checker's view, in the same order. ofNonNull drops null
 * and trivial checkers and returns a lone survivor without wrapping it.
 */
package com.clarkparsia.blackout;

import com.selrobex.common.base.AutoCloser;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A predicate counts as empty only if every underlying checker says so. With no checkers, no
 * predicate is reported empty.
 */
public class CompositeEmptyPredicateChecker implements EmptyTermChecker {
	private final List<EmptyTermChecker> mUnderlying;

	public CompositeEmptyPredicateChecker(final List<EmptyTermChecker> underlying) {
		mUnderlying = underlying;
	}

	@Override
	public boolean isEmptyType(final String thePredicate) {
		// The isEmpty guard is needed because allMatch on an empty stream is true.
		return !mUnderlying.isEmpty() && mUnderlying.stream().allMatch(checker -> checker.isEmptyType(thePredicate));
	}

	@Override
	public boolean isEmptyProperty(final String thePredicate) {
		return !mUnderlying.isEmpty() && mUnderlying.stream().allMatch(checker -> checker.isEmptyProperty(thePredicate));
	}

	@Override
	public EmptyTermChecker getView(final long[] theActiveGraphIDs) {
		return new CompositeEmptyPredicateChecker(mUnderlying.stream().map(c -> c.getView(theActiveGraphIDs)).collect(Collectors.toList()));
    }

	@Override
	public void close() throws Exception {
		AutoCloser.close(mUnderlying);
    }

	public static EmptyTermChecker ofNonNull(final EmptyTermChecker... checkers) {
		final List<EmptyTermChecker> filtered = Arrays.stream(checkers).
				filter(Objects::nonNull).
				filter(checker -> !checker.isTrivial()).
				collect(Collectors.toList());
		// With zero survivors the result is a composite over an empty list, which reports nothing
		// empty.
		if (filtered.size() == 1) {
			return filtered.get(0);
		}
		else {
			return new CompositeEmptyPredicateChecker(filtered);
		}
	}
}
