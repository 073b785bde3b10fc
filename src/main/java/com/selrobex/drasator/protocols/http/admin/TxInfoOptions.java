/*
 * Wraps a database's open transactions in a JSON object under the key transactions. It can be
 * built from any collection or filled by setTransactions, and it always reads back as a non-null
 * collection.
 */
package com.selrobex.drasator.protocols.http.admin;

import com.selrobex.drasator.TxInfo;

import java.util.Collection;
import java.util.List;

import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * The open transactions of a database, as exchanged over HTTP (each one read and written by the {@link TxInfo}
 * adapter of {@link com.selrobex.drasator.protocols.http.JSON}).
 */
public final class TxInfoOptions extends JsonOptionsObject {

	private List<TxInfo> transactions;

	public TxInfoOptions() {
	}

	public TxInfoOptions(final Collection<? extends TxInfo> theTransactions) {
		// Copies the argument into a new ArrayList, so later changes to the caller's collection do
		// not show here.
		transactions = Lists.newArrayList(theTransactions);
	}

	public Collection<TxInfo> getTransactions() {
		// Returns an empty immutable list while the field was never set, so callers need no null
		// check.
		return transactions == null ? ImmutableList.of() : transactions;
	}

	public void setTransactions(final List<TxInfo> theTransactions) {
		transactions = theTransactions;
	}
}
