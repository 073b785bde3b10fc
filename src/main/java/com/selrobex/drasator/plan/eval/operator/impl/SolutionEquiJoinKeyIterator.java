/*
 * Solution iterator that can be fixed to one long key, carrying UNKNOWN as a shared DummySolution.
 */
package com.selrobex.drasator.plan.eval.operator.impl;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionIterator;

interface SolutionEquiJoinKeyIterator extends SolutionIterator<Solution> {
    Solution UNKNOWN = new DummySolution();

    SolutionEquiJoinKeyIterator fixValue(long theKey);
}
