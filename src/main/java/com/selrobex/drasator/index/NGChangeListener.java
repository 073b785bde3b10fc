/*
 * Two callbacks for named-graph changes, plus a helper that maps both to a single action.
 */
package com.selrobex.drasator.index;

/**
 * Notified, after a commit, that statements were added to or removed from the named graph it listens to.
 */
public interface NGChangeListener {

	void added();

	void removed();

	/**
	 * @return a listener running the action on any change
	 */
	static NGChangeListener basic(final Runnable theAction) {
		// The same action runs for additions and removals alike, once per call.
		return new NGChangeListener() {
			@Override
			public void added() {
				theAction.run();
			}

			@Override
			public void removed() {
				theAction.run();
			}
		};
	}
}
