/*
 * Supplies a map from integer keys to variable constraints.
 */
package com.selrobex.drasator.virtual.vega;

import com.selrobex.drasator.virtual.opt.VariableConstraint;

import java.util.Map;

public interface ConstraintServiceQuery {
    Map<Integer, VariableConstraint> getVarConstraints();
}
