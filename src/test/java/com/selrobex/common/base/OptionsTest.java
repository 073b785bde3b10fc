/*
 * Checks Options, where each Option carries a name and an optional default. It covers reading
 * defaults, setting, removing, identity by name, copies, unmodifiable views, combining in order,
 * and JSON output. It also checks parsing and formatting of readable durations, memory sizes and
 * counts.
 */
package com.selrobex.common.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import shadow.com.google.common.google.common.collect.Lists;

public class OptionsTest {

    private static final Option<Integer> SIZE = Option.create("size", 10);

    private static final Option<Boolean> FLAG = Option.create("flag", false);

    /**
     * Has no default, so reading it while unset gives null.
     */
    private static final Option<String> NAME = Option.create("name");

    @Test
    public void unsetOptionsReadAsTheirDefaults() {
        final Options aOptions = Options.create();
        assertEquals(10, aOptions.get(SIZE));
        assertFalse(aOptions.is(FLAG));
        assertNull(aOptions.get(NAME));
        // Reading the default did not store it, so the option is still absent.
        assertFalse(aOptions.contains(SIZE));

        aOptions.set(SIZE, 3).set(FLAG, true);
        assertEquals(3, aOptions.get(SIZE));
        assertTrue(aOptions.is(FLAG));
        assertTrue(aOptions.contains(SIZE));
        // options are identified by name
        assertEquals(3, aOptions.get(Option.create("size", 99)));

        // remove returns the old value 3; afterwards the default 10 shows again.
        assertEquals(3, aOptions.remove(SIZE));
        assertEquals(10, aOptions.get(SIZE));
    }

    @Test
    public void copiesAreIndependentAndViewsCannotBeChanged() {
        final Options aOptions = Options.of(SIZE, 1, NAME, "a");
        // The copy is separate: setting 2 on it leaves the original at 1.
        final Options aCopy = aOptions.copy();
        aCopy.set(SIZE, 2);
        assertEquals(1, aOptions.get(SIZE));
        assertEquals("a", aCopy.get(NAME));

        // The view is not a copy: the later set of 7 on aOptions shows through at the view.
        final Options aView = Options.unmodifiable(aOptions);
        assertThrows(UnsupportedOperationException.class, () -> aView.set(SIZE, 5));
        assertThrows(UnsupportedOperationException.class, () -> Options.empty().set(FLAG, true));
        aOptions.set(SIZE, 7);
        assertEquals(7, aView.get(SIZE));

        // later options override earlier ones
        final Options aCombined = Options.combine(aOptions, Options.of(SIZE, 8, FLAG, true));
        assertEquals(8, aCombined.get(SIZE));
        assertEquals("a", aCombined.get(NAME));
        final List<String> aNames = Lists.newArrayList();
        aCombined.forEach(theOption -> aNames.add(theOption.getName()));
        // Iteration keeps first-seen order: "size" and "name" from aOptions, then "flag" from the
        // second set. "size" keeps its position although its value is overridden.
        assertEquals(List.of("size", "name", "flag"), aNames);

        assertEquals("{\"size\":8,\"name\":\"a\",\"flag\":true}", aCombined.toJsonString());
    }

    @Test
    public void durationsAreReadAndWritten() {
        // 1m30s is 60,000 + 30,000 = 90,000 ms; a bare number is taken as milliseconds.
        assertEquals(90_000L, Duration.valueOf("1m30s").getMillis());
        assertEquals(250L, Duration.valueOf("250").getMillis());
        assertEquals("1h30m", new Duration(90, java.util.concurrent.TimeUnit.MINUTES).toString());
        assertEquals(Duration.valueOf("10s"), Duration.valueOf(Duration.valueOf("10s").toString()));
        assertThrows(IllegalArgumentException.class, () -> Duration.valueOf("ten seconds"));

        // The g suffix multiplies by 1024 three times; Long.MAX_VALUE bytes parses exactly, with
        // no overflow.
        assertEquals(10L * 1024 * 1024 * 1024, Memory.fromReadable("10g"));
        assertEquals(Long.MAX_VALUE, Memory.fromReadable(Long.MAX_VALUE + "B"));
        // Memory uses 1024: 1536 / 1024 = 1.5K. Numbers uses 1000: 2K is 2000, and 1,234,567
        // prints as 1.2M.
        assertEquals("1.5K", Memory.readable(1536));
        assertEquals(2000L, Numbers.fromReadable("2K"));
        assertEquals("1.2M", Numbers.readable(1_234_567L));
    }
}
