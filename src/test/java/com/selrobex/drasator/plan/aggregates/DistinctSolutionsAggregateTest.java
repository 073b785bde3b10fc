/*
 * Checks that resetting a copy of a DistinctSolutionsAggregate also resets the Count it wraps,
 * which had aggregated a value before it was wrapped and copied.
 */
package com.selrobex.drasator.plan.aggregates;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drasator.stark.Values;
import com.selrobex.drasator.plan.eval.operator.DistinctSolutionsFilterFactory;

import org.junit.jupiter.api.Test;

public class DistinctSolutionsAggregateTest {

    @Test
    public void resetOfACopyResetsTheWrappedAggregate() {
        final Count aCount = new Count();
        aCount.aggregate(3, Values.literal(1));

        final DistinctSolutionsAggregate aCopy = new DistinctSolutionsAggregate(aCount, DistinctSolutionsFilterFactory.empty()).copy();
        aCopy.reset();

        // A zero raw value on the copy's wrapped aggregate shows the reset reached it.
        assertEquals(0, ((Count) aCopy.mAggregate).getRawValue());
        aCopy.close();
    }
}
