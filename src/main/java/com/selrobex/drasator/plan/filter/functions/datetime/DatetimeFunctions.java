/*
 * A Guice module that contributes each listed date and time function class to the multibound set
 * of Function. Each line asks Multibinder for the set binder of Function on this module's binder,
 * and Guice merges these calls into one set. An injector built with this module therefore exposes
 * a Set<Function> holding an instance of each class named here. A new builtin becomes visible
 * through that set only once a line like these is added for it.
 */
package com.selrobex.drasator.plan.filter.functions.datetime;

import com.selrobex.drasator.plan.filter.functions.Function;

import shadow.com.google.inject.google.inject.AbstractModule;
import shadow.com.google.inject.google.inject.Singleton;
import shadow.com.google.inject.google.inject.multibindings.Multibinder;

/**
 * Binds DateTime functions to the system.
 */
public final class DatetimeFunctions extends AbstractModule {

    @Override
    protected void configure() {
        // Implementation of xsd XPath 2.0 functions for date and time
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Now.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Year.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Month.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Day.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Hours.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Minutes.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Seconds.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Timezone.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(TZ.class).in(Singleton.class);

        // Date and DateTime build calendar literals from component arguments, checking each
        // argument's literal type and returning an error value on a mismatch. Time is bound in the
        // same way alongside them.
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Date.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(DateTime.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(Time.class).in(Singleton.class);

        // DayTimeDuration builds a day-time duration literal from day, hour, minute and second
        // components. The other classes in this group are bound identically; only the class
        // literal differs from line to line.
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(DayTimeDuration.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(YearMonthDuration.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(AddDayTimeDurations.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(AddDayTimeDurationToDate.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(AddDayTimeDurationToDateTime.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(AddDayTimeDurationToTime.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(AddYearMonthDurations.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(AddYearMonthDurationToDate.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(AddYearMonthDurationToDateTime.class).in(Singleton.class);

        // DivideDayTimeDuration and DivideYearMonthDuration both type-check their two arguments
        // and then delegate to CalendarUtils.divideDurationByNumber. The classes that follow them
        // are bound the same way.
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(DivideDayTimeDuration.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(DivideYearMonthDuration.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(MultiplyDayTimeDuration.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(MultiplyYearMonthDuration.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SubtractDates.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SubtractDayTimeDurationFromDate.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SubtractDayTimeDurationFromDateTime.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SubtractDayTimeDurationFromTime.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SubtractDayTimeDurations.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SubtractTimes.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SubtractYearMonthDurations.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SubtractYearMonthDurationFromDate.class).in(Singleton.class);
        Multibinder.newSetBinder(binder(), Function.class).addBinding().to(SubtractYearMonthDurationFromDateTime.class).in(Singleton.class);
    }
}
