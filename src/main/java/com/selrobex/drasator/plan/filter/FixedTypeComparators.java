/*
 * Holds one shared instance of each FixedTypeComparator implementation, created at class
 * initialization, so package code picks a comparator by value type rather than building one per
 * comparison.
 */
package com.selrobex.drasator.plan.filter;

/**
 * Container for the FixedTypeComparator instances.
 */
public final class FixedTypeComparators {

    static FixedTypeComparator BIGINT_COMPARATOR = new BigIntComparator();

    static FixedTypeComparator INTEGER_COMPARATOR = new IntegerComparator();

    static FixedTypeComparator LONG_COMPARATOR = new LongComparator();

    static FixedTypeComparator FLOAT_COMPARATOR = new FloatComparator();

    static FixedTypeComparator DOUBLE_COMPARATOR = new DoubleComparator();

    static FixedTypeComparator DECIMAL_COMPARATOR = new DecimalComparator();

    static FixedTypeComparator STRING_COMPARATOR = new StringComparator();

    static FixedTypeComparator LANG_STRING_COMPARATOR = new LangStringComparator();

    static FixedTypeComparator BOOLEAN_COMPARATOR = new BooleanComparator();

    /**
     * Unlike the numeric comparators, this one can return Error for two well-formed values when
     * their calendar order is indeterminate.
     */
    static FixedTypeComparator CALENDAR_COMPARATOR = new CalendarComparator();

    static FixedTypeComparator DURATION_COMPARATOR = new DurationComparator();
}
