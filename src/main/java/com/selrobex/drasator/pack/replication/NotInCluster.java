/*
 * Signals that this server is not, or is no longer, a cluster member, with a message and
 * optionally the failure that revealed it.
 */
package com.selrobex.drasator.pack.replication;

import com.selrobex.drasator.DrasatorException;

/**
 * This server is not a member of the cluster, or no longer is.
 */
public class NotInCluster extends DrasatorException {

	private static final long serialVersionUID = 1L;

	public NotInCluster(final String theMessage) {
		super(theMessage);
	}

	public NotInCluster(final String theMessage, final Throwable theCause) {
		super(theMessage, theCause);
	}
}
