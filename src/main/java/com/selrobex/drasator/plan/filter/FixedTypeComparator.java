package com.selrobex.drasator.plan.filter;

import com.selrobex.drasator.plan.filter.expr.ValueOrError;
import com.drasator.stark.Literal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>An interface for type-specific value comparators.</p>
 */
interface FixedTypeComparator {
    /**
     * Shared by all implementations, which log parse failures at debug level and return Error
     * instead of throwing.
     */
    Logger LOGGER = LoggerFactory.getLogger(FixedTypeComparator.class);

    /**
     * Compare two Literals per SPARQL semantics and return the result as a ValueOrError.Int.
     *
     * @param theLeftLiteral  the left operand
     * @param theRightLiteral the right operand
     * @return the result of the comparison, or error if either input is invalid
     */
    ValueOrError.Int compare(Literal theLeftLiteral, Literal theRightLiteral);
}
