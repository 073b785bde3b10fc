package com.selrobex.drasator.plan.eval.operator.update;

import com.selrobex.drasator.plan.update.UpdateQueryDataset;
import com.drasator.stark.Statement;

import java.util.Set;

/**
 * An operator for INSERT DATA or DELETE DATA.
 */
public interface DataUpdateOperator extends UpdateOperator {

	/**
	 * @return the statements added or removed
	 */
	Set<Statement> getGraph();

	/**
	 * @return the dataset of the update
	 */
	UpdateQueryDataset getActiveGraph();
}
