/*
 * The four lifecycle states of a database, with transitional states between offline and online.
 */
package com.selrobex.drasator.db;

/**
 * The states of a database: connections are opened only while it is {@link #Online}.
 */
public enum ConnectableStates implements ConnectableState {
	Offline,
	ComingOnline,
	Online,
	GoingOffline
}
