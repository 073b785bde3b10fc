/*
 * Callback for the start and end of processes, with a no-op NONE and a combinator that chains two
 * listeners.
 */
package com.selrobex.drasator.process;

/**
 * Told when processes start and end.
 */
public interface ProcessListener {

	ProcessListener NONE = new ProcessListener() {
		@Override
		public void onStart(final ProcessInfo theProcess) {
		}

		@Override
		public void onEnd(final ProcessInfo theProcess) {
		}
	};

	void onStart(ProcessInfo theProcess);

	void onEnd(ProcessInfo theProcess);

	/**
	 * @return a listener that tells both listeners, the first one first
	 */
	static ProcessListener both(final ProcessListener theFirst, final ProcessListener theSecond) {
		// Combining with NONE returns the other listener itself, so no wrapper is built; NONE
		// combined with NONE gives NONE.
		if (theFirst == NONE) {
			return theSecond;
		}
		if (theSecond == NONE) {
			return theFirst;
		}
		return new ProcessListener() {
			@Override
			public void onStart(final ProcessInfo theProcess) {
				// If the first listener throws, the second is not told.
				theFirst.onStart(theProcess);
				theSecond.onStart(theProcess);
			}

			@Override
			public void onEnd(final ProcessInfo theProcess) {
				theFirst.onEnd(theProcess);
				theSecond.onEnd(theProcess);
			}
		};
	}
}
