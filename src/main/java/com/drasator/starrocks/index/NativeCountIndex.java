/*
 * Extends NativeIndex with per-key counting and a vacuumer over count entries.
 */
package com.drasator.starrocks.index;

import com.selrobex.common.cancellation.CancelCheck;
import com.selrobex.mvcc.api.Txn;

public interface NativeCountIndex<T> extends NativeIndex<T> {
	long count(T theKey, Txn theTxn, CancelCheck check);

	DirectCountVacuumer openVacuum();
}
