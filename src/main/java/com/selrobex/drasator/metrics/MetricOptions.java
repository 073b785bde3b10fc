/*
 * Declares named boolean and string-list options, each with a default, that choose which metrics
 * are reported and how they are formatted. ALL gathers the boolean flags so they can be handled as
 * one group.
 */
package com.selrobex.drasator.metrics;

import com.selrobex.common.base.Option;

import java.util.List;

import shadow.com.google.common.google.common.collect.ImmutableSet;
import shadow.com.google.common.google.common.collect.Lists;

/**
 * Options controlling which metrics are reported and how.
 */
public class MetricOptions {

	public static final Option<Boolean> DATABASES = Option.create("databases", true);

	public static final Option<Boolean> THREADS = Option.create("threads", false);

	public static final Option<Boolean> LOCKS = Option.create("locks", true);

	public static final Option<Boolean> SAMPLES = Option.create("samples", false);

	public static final Option<Boolean> PRETTY = Option.create("pretty", false);

	public static final Option<List<String>> INCLUDE = Option.create("include", Lists.<String>newArrayList());

	public static final Option<List<String>> EXCLUDE = Option.create("exclude", Lists.<String>newArrayList());

	/**
	 * Holds the five boolean flags. INCLUDE and EXCLUDE hold lists rather than flags, so they are
	 * left out of this set.
	 */
	public static final ImmutableSet<Option<Boolean>> ALL = ImmutableSet.of(DATABASES, THREADS, LOCKS, SAMPLES, PRETTY);
}
