/*
 * A flag with two values, Enabled and Disabled, and no other state.
 */
package com.selrobex.drasator.index;

/**
 * Whether a read goes through the block cache of the storage back-end.
 */
public enum BackendCache {
	Enabled,
	Disabled
}
