/*
 * Indexes solutions on all of their attributes. The key is the solution's hashCode, and two
 * solutions match when Solution.compatibleWith accepts them.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.plan.eval.operator.Solution;
import com.selrobex.drasator.plan.eval.operator.SolutionTable;

class AllKeyIndexer extends BaseIndexer {


    /**
     * {@inheritDoc}
     */
    @Override
    public boolean compatible(final Solution theFirst, final Solution theSecond) {
        return theFirst.compatibleWith(theSecond);
    }

    @Override
    public int[] getIndexAttributes() {
        return SolutionTable.ALL;
    }

    @Override
    protected long getKey(final Solution theSolution) {
        // The int hash is widened to long, so keys only ever take int-range values.
        return theSolution.hashCode();
    }
}
