/*
 * Replays reasoning on a reasoner connection when a logged transaction is recovered; the resource
 * must be a ConnectableReasonerConnection, and any failure during the replay is rethrown as a
 * transaction exception.
 */
package com.selrobex.drasator.reasoning;

import com.selrobex.tx.api.ResourceTransactionException;
import com.selrobex.tx.api.TransactionData;
import com.selrobex.tx.api.Transactional;
import com.selrobex.tx.api.logging.recovery.DefaultRecoveryContext;

import shadow.com.google.common.google.common.base.Preconditions;

public class ReasonerRecoveryAction implements DefaultRecoveryContext.RecoveryAction {

	@Override
	public void execute(final Transactional theResource, final TransactionData theData) throws ResourceTransactionException {
		// Guava's checkArgument throws IllegalArgumentException for any other resource type,
		// including null, before the cast below can fail.
		Preconditions.checkArgument(theResource instanceof ConnectableReasonerConnection);

		ConnectableReasonerConnection aConn = (ConnectableReasonerConnection) theResource;

		try {
			aConn.performReasoning();
		}
		catch (Exception e) {
			// Wraps checked and unchecked failures alike, so recovery sees a single exception type
			// with the cause kept.
			throw new ResourceTransactionException("Could not replay reasoning", e);
		}
	}
}
