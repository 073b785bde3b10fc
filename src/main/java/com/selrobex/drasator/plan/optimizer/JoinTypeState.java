package com.selrobex.drasator.plan.optimizer;

/**
 * Whether a join algorithm may be chosen by the optimizer.
 */
public enum JoinTypeState {
	/**
	 * The join algorithm may be chosen, and may adapt at run time.
	 */
	ENABLED,

	/**
	 * The join algorithm may be chosen, but must not adapt at run time.
	 */
	NON_ADAPTIVE,

	/**
	 * The join algorithm must not be chosen.
	 */
	DISABLED
}
