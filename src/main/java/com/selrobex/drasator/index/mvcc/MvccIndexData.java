package com.selrobex.drasator.index.mvcc;

import com.selrobex.drasator.index.IndexData;
import com.selrobex.drasator.index.IndexException;
import com.selrobex.mvcc.api.Txn;

/**
 * The data of an MVCC index as seen by a transaction.
 */
public interface MvccIndexData extends IndexData {

	/**
	 * @return the transaction this data is read through
	 */
	Txn getTxn();

	/**
	 * @return the data as it was just before the transaction started
	 */
	MvccIndexData preWriteIndexData() throws IndexException;
}
