package com.selrobex.drasator.db;

/**
 * The state of an {@link Onlineable}; see {@link ConnectableStates}.
 */
public interface ConnectableState {
}
