/*
 * Holds stateless, shared update functions; the generic ones are stored once as Object-typed
 * constants and cast on return.
 */
package com.selrobex.drasator.index;

/**
 * The {@link IndexUpdateFunction}s of the indexes: insertion and deletion of elements, and the merging of counts where
 * a count that drops to zero removes the entry.
 */
public final class IndexUpdateFunctions {

	/**
	 * Leaves an existing entry untouched, so inserting a duplicate changes nothing; only an absent
	 * entry takes the new value.
	 */
	private static final IndexUpdateFunction<Object> INSERT = (theOld, theNew) -> theOld != null ? theOld : theNew;

	/**
	 * Ignores both arguments, so the result is always no entry.
	 */
	private static final IndexUpdateFunction<Object> DELETE = (theOld, theNew) -> null;

	private static final IndexUpdateFunction<UnaryCount> UNARY = (theOld, theNew) -> {
		// Adds the new count to the old one, treating a missing entry as 0. For example, old 3
		// plus new -3 gives 0, which removes the entry, while old 3 plus new 2 gives 5.
		final long aCount = (theOld == null ? 0L : theOld.getCount()) + theNew.getCount();
		if (aCount <= 0) {
			return null;
		}
		// With no old entry the new element itself is stored; otherwise a new count is built with
		// the old key and context and the summed count.
		return theOld == null ? theNew : UnaryCounts.create(theOld.getX(), aCount, theOld.getContext());
	};

	private static final IndexUpdateFunction<BinaryCount> BINARY = (theOld, theNew) -> {
		final long aCount = (theOld == null ? 0L : theOld.getCount()) + theNew.getCount();
		if (aCount <= 0) {
			return null;
		}
		// Same merge as the unary rule, but it keeps the old X, Y and context.
		return theOld == null ? theNew : BinaryCounts.create(theOld.getX(), theOld.getY(), aCount, theOld.getContext());
	};

	private static final IndexUpdateFunction<ContextCount> CONTEXT = (theOld, theNew) -> {
		final long aCount = (theOld == null ? 0L : theOld.getCount()) + theNew.getCount();
		if (aCount <= 0) {
			return null;
		}
		return theOld == null ? theNew : ContextCounts.create(aCount, theOld.getContext());
	};

	private IndexUpdateFunctions() {
	}

	/**
	 * Adds the value if absent, keeps the existing entry otherwise
	 */
	@SuppressWarnings("unchecked")
	public static <T> IndexUpdateFunction<T> insert() {
		return (IndexUpdateFunction<T>) INSERT;
	}

	/**
	 * Removes the entry
	 */
	@SuppressWarnings("unchecked")
	public static <T> IndexUpdateFunction<T> delete() {
		return (IndexUpdateFunction<T>) DELETE;
	}

	/**
	 * Adds the (possibly negative) count to the existing one
	 */
	public static IndexUpdateFunction<UnaryCount> unaryUpdate() {
		return UNARY;
	}

	public static IndexUpdateFunction<BinaryCount> binaryUpdate() {
		return BINARY;
	}

	public static IndexUpdateFunction<ContextCount> contextUpdate() {
		return CONTEXT;
	}
}
