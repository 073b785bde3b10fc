/*
 * Decides whether a Term can be treated as empty by combining fixed rules in isEmpty with two
 * lookups that implementations provide for type names and property names. The dummy factory
 * reports nothing empty and marks itself trivial, while simple delegates the lookups to two
 * predicates. Extending AutoCloseable means callers are expected to close a checker once done.
 */
package com.clarkparsia.blackout;

import com.drasator.stark.OWL;

import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.collect.Sets;

public interface EmptyTermChecker extends AutoCloseable {

	Logger LOGGER = LoggerFactory.getLogger(EmptyTermChecker.class);

	/**
	 * Top class and top property names are never reported empty, because isEmpty tests this set
	 * before calling the lookup.
	 */
	Set<String> TOP_TERMS = Sets.newHashSet(OWL.THING.toString(),
	                                        OWL.TOP_OBJECT_PROPERTY.toString(),
	                                        OWL.TOP_DATA_PROPERTY.toString());

	default boolean isEmpty(final Term term) {
		// Auxiliary class assertions and views count as empty without consulting either lookup.
		if (term.getType() == TermType.AUXILIARY_CLASS_ASSERTION || term.getType() == TermType.VIEW) {
			return true;
		}
		else {
			boolean result = false;
			// Any term type not handled by a case keeps result false, so it is reported as not
			// empty.
			switch (term.getType()) {
				case CLASS_ASSERTION:
					result = (!TOP_TERMS.contains(term.getName()) && isEmptyType(term.getName()));
					break;
				case PROPERTY_ASSERTION:
					result = (!TOP_TERMS.contains(term.getName()) && isEmptyProperty(term.getName()));
					break;
			}

			if (result)
				LOGGER.trace("{} is empty", term);

			return result;
		}
	}

	boolean isEmptyType(String type);

	boolean isEmptyProperty(String property);

	/**
	 * The default ignores the graph IDs and returns this same checker.
	 */
	default EmptyTermChecker getView(final long[] theActiveGraphIDs) { return this; }

	default boolean isTrivial() { return false; }

	/**
	 * Replaces null with the dummy checker so callers can always call isEmpty without a null
	 * check.
	 */
	static  EmptyTermChecker ofNullable(final EmptyTermChecker checker) {
		return checker == null ? dummy() : checker;
	}

	static EmptyTermChecker dummy() {
		return new EmptyTermChecker() {
			@Override
			public boolean isEmptyType(final String type) {
				return false;
			}

			@Override
			public boolean isEmptyProperty(final String property) {
				return false;
			}

			@Override
			public void close() {
				// do nothing
			}

			@Override
			public boolean isTrivial() {
				return true;
			}
		};
	}

	static EmptyTermChecker simple(final Predicate<String> emptyTypes, final Predicate<String> emptyProperties) {
		return new EmptyTermChecker() {
			@Override
			public boolean isEmptyType(final String type) {
				return emptyTypes.test(type);
			}

			@Override
			public boolean isEmptyProperty(final String property) {
				return emptyProperties.test(property);
			}

			@Override
			public void close() {
			}
		};
	}


}
