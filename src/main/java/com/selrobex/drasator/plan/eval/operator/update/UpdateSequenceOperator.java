/*
 * Groups the update operators of one request and exposes them through getUpdates as an iterable.
 */
package com.selrobex.drasator.plan.eval.operator.update;

import com.selrobex.drasator.plan.eval.operator.Operator;

/**
 * The operator for a SPARQL Update request: runs the operators of its operations in order.
 */
public interface UpdateSequenceOperator extends Operator {

	Iterable<UpdateOperator> getUpdates();
}
