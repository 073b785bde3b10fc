/*
 * Brackets each update operation's statements with calls naming the operation.
 */
package com.selrobex.drasator.api.update;

import com.drasator.stark.io.RDFHandler;

/**
 * Handles update operations: the statements of each operation are handled between the start and the end of the
 * operation.
 */
public interface UpdateHandler extends RDFHandler {

	/**
	 * Tells the handler whether the statements that follow are added or removed, and to which
	 * graphs.
	 */
	void startOperation(UpdateOperation theOperation);

	void endOperation(UpdateOperation theOperation);
}
