/*
 * Orders wrapped solutions by an ORDER BY list, comparing term by term with the extended value
 * comparator. The first term with a nonzero result decides, and the sign is negated for a
 * descending term. Sort keys come from each solution's lazy cache.
 */
package com.selrobex.drasator.plan.eval.operator.util;

import com.selrobex.drasator.index.dictionary.MappingDictionary;
import com.selrobex.drasator.plan.OrderBy;
import com.selrobex.drasator.plan.filter.ValueSolution;
import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Value;

import java.util.Comparator;
import java.util.List;

public final class OrderableSolutionComparator implements Comparator<OrderableSolution> {
    private final ValueComparator vCompare = ValueComparator.EXTENDED;
    private final List<OrderBy> mOrderBy;
    /**
     * A single ValueSolution is reused for every evaluation across all comparisons.
     */
    private final ValueSolution mValueSolution;

    public OrderableSolutionComparator(MappingDictionary dictionary, List<OrderBy> theOrderBy) {
        mValueSolution = new ValueSolution(dictionary);
        mOrderBy = theOrderBy;
    }

    @Override
    public int compare(OrderableSolution o1, OrderableSolution o2) {
        int aResult = 0;
        int aIndex = 0;

        for (OrderBy aBy : mOrderBy) {
            Value first = o1.getValue(aIndex, mValueSolution, aBy);
            Value second = o2.getValue(aIndex, mValueSolution, aBy);

            // The index advances before the error check, so a skipped term still moves on to the
            // next cache slot.
            ++aIndex;

            ValueOrError.Int aCmpResult = vCompare.compare(first, second);

            // A comparison error skips this term. If every term errs or ties, the result is 0.
            // With terms (a asc, b desc), when a ties and b compares as 1, the result is -1.
            if (aCmpResult.isError()) {
                continue;
            }
            else {
                aResult = aCmpResult.intValue();
                if (aResult != 0) {
                    if (!aBy.isAscending()) {
                        aResult *= -1;
                    }
                    break;
                }
            }
        }

        return aResult;
    }
}
