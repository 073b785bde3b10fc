/*
 * Marks the date and time builtins and holds the shared datatype groupings, with static membership
 * tests over them.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.functions.Function;
import com.drasator.stark.Datatype;

import java.util.EnumSet;

import shadow.com.google.common.google.common.collect.Sets;

public interface DateTimeFunction extends Function {

    /**
     * DATETIME and DATETIMESTAMP sit in both this set and TIME_TYPES, so they count as date and as
     * time. DATETIME_TYPES, the union of the two sets, adds TIME to this set.
     */
    EnumSet<Datatype> DATE_TYPES = EnumSet.of(Datatype.DATE, Datatype.DATETIME,
                                              Datatype.DATETIMESTAMP);

    EnumSet<Datatype> TIME_TYPES = EnumSet.of(Datatype.TIME, Datatype.DATETIME,
                                              Datatype.DATETIMESTAMP);

    EnumSet<Datatype> DATETIME_TYPES = EnumSet.copyOf(Sets.union(DATE_TYPES, TIME_TYPES));

    static boolean isDateType(final Datatype theType) {
        return DATE_TYPES.contains(theType);
    }

    static boolean isTimeType(final Datatype theType) {
        return TIME_TYPES.contains(theType);
    }

    static boolean isDateTimeType(final Datatype theType) {
        return DATETIME_TYPES.contains(theType);
    }
}
