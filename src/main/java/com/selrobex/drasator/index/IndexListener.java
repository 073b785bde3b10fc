/*
 * Element callbacks for index updates, with a shared do-nothing instance and a fan-out wrapper.
 */
package com.selrobex.drasator.index;

/**
 * Notified of the elements added to and removed from an index, and when an update is finished.
 */
public interface IndexListener<T> {

	/**
	 * Raw, so one instance serves every element type; finish keeps its empty default.
	 */
	@SuppressWarnings("rawtypes")
	IndexListener NOOP = new IndexListener() {
		@Override
		public void added(final Object theElement) {
		}

		@Override
		public void removed(final Object theElement) {
		}
	};

	void added(T theElement);

	void removed(T theElement);

	default void finish() {
	}

	/**
	 * Casting the shared raw instance is sound because it never reads its argument.
	 */
	@SuppressWarnings("unchecked")
	static <T> IndexListener<T> noop() {
		return NOOP;
	}

	/**
	 * @return a listener passing each notification to the given listeners, in order
	 */
	static <T> IndexListener<T> forArray(final IndexListener<T>[] theListeners) {
		// The array is read on every call rather than copied, so later changes to its slots are
		// seen; an empty array turns every call into a no-op.
		return new IndexListener<T>() {
			@Override
			public void added(final T theElement) {
				for (IndexListener<T> aListener : theListeners) {
					aListener.added(theElement);
				}
			}

			@Override
			public void removed(final T theElement) {
				for (IndexListener<T> aListener : theListeners) {
					aListener.removed(theElement);
				}
			}

			@Override
			public void finish() {
				for (IndexListener<T> aListener : theListeners) {
					aListener.finish();
				}
			}
		};
	}
}
