/*
 * Scan node with one field left as a parameter, filled in from each input solution; copy keeps
 * this type.
 */
package com.selrobex.drasator.plan;

import com.selrobex.drasator.index.IndexOrder;

/**
 * A scan whose one field is a parameter, given its value at run time by each solution of the input.
 */
public interface ParameterizedScanNode extends ScanNode {

	/**
	 * @return the field of the scan that is the parameter
	 */
	IndexOrder.Field getParameter();

	@Override
	ParameterizedScanNode copy();
}
