package com.selrobex.drasator.plan.eval.operator.service;

import com.selrobex.drasator.plan.eval.operator.BindsVariables;
import com.selrobex.drasator.plan.eval.operator.Operator;
import com.selrobex.drasator.plan.eval.service.ServiceQuery;

/**
 * The operator for a SERVICE pattern: the solutions of the service query.
 */
public interface ServiceOperator extends Operator, BindsVariables {

	/**
	 * @return the query sent to the service
	 */
	ServiceQuery getServiceQuery();
}
