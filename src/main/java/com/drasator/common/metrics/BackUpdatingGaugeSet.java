package com.drasator.common.metrics;

import com.codahale.metrics.Clock;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import shadow.com.google.common.google.common.base.Function;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.Maps;

/**
 * An object implementing {@link MetricSet} that provides {@link Metric} instances whose values
 * are extracted from a structure loaded by a shared reloader.
 * <p>
 * The back metrics may be reloaded whenever at least a given amount of time elapsed since
 * a previous reload. Only a single metric instance triggers a reload and others use whatever
 * value was previously loaded, which makes this safe to use in multi-threaded contexts while
 * preventing activity from causing heavy contention.
 * <p>
 * Instances have to be constructed via {@link Builder}, whose methods set metric names,
 * the reloading timeout, and how to reload, respectively.
 * <p>
 * Warning: error handling is not great and if reloading the gauges fails, an exception will
 * happen on whatever thread asked for the metric value instead of being silently hidden.
 */
public class BackUpdatingGaugeSet<S> implements MetricSet
{
  /**
   * The {@link Metric} instances mapped by name.
   */
  private final Map<String, ValueGauge<S, ?>> backingMetrics;

  /**
   * Time tick in nanoseconds. Reloading will be skipped if it's before this time.
   */
  private final AtomicLong nextReloadTime;

  /**
   * The procedure to refresh the entire structure that all backing metrics extract from.
   */
  private final Supplier<S> reloader;

  /**
   * The Dropwizard clock, used to compare against {@link #nextReloadTime}.
   */
  private final Clock clock;

  /**
   * The timeout in nanoseconds, so that {@link #nextReloadTime} can be refreshed
   * right after each refresh happens.
   */
  private final long timeoutNs;

  /**
   * Only Builder calls this, and it links each gauge back to the new set afterwards.
   */
  private BackUpdatingGaugeSet(final Map<String, ValueGauge<S, ?>> theBackingMetrics,
                               final Supplier<S> theReloader,
                               final Clock theClock,
                               final long theTimeoutNs)
  {
    backingMetrics = theBackingMetrics;
    // Starting at zero makes the first due check compare the clock tick against zero; until a
    // reload happens, every gauge returns null.
    nextReloadTime = new AtomicLong(0L);
    reloader = theReloader;
    clock = theClock;
    timeoutNs = theTimeoutNs;
  }

  /**
   * See {@link MetricSet#getMetrics()}
   *
   * @return The back metrics mapped by name.
   */
  @Override
  public Map<String, Metric> getMetrics()
  {
    // The identity function only widens ValueGauge to Metric; Guava returns a live view over the
    // map, not a copy.
    return Maps.transformValues(backingMetrics, new Function<ValueGauge<S, ?>, Metric>()
    {
      @Nullable
      @Override
      public Metric apply(@Nullable ValueGauge<S, ?> input)
      {
        return input;
      }
    });
  }

  /**
   * Reloads metrics if enough time has passed.
   * <p>
   * Loops until the next reload time lies in the future or this thread has reloaded. Whichever thread succeeds in moving
   * the next reload time forward by {@link #timeoutNs} performs the reload; a {@code null}
   * result of the reloader leaves the current values untouched.
   *
   * @return Always false, once the next reload time is past the current {@link #clock} tick or a reload ran.
   */
  private boolean reloadIfNeeded()
  {
    while (true) {
      final long time = clock.getTick();
      final long current = nextReloadTime.get();
      // A tick equal to the stored time counts as due.
      if (current > time) { // not due yet
        return false;
      } else if (nextReloadTime.compareAndSet(current, time + timeoutNs)) {
        // The next reload time is already advanced here. If the reloader throws, the exception
        // reaches this caller and no retry happens until the timeout passes again.
        final S newStruct = reloader.get();

        // A null structure keeps every gauge at its previous value.
        if (newStruct != null) {
          // Gauges are updated one at a time, so a concurrent reader may see some values from the
          // new structure and some from the old.
          for (final ValueGauge<S, ?> gauge : backingMetrics.values()) {
            gauge.reloadValue(newStruct);
          }
        }
        return false;
      }
    }
  }

  /**
   * Gauge implementation specialized for this class.
   * <p>
   * The point of this instance is mainly to attach to a {@link BackUpdatingGaugeSet}
   * to glue together the extractor function with the {@link #reloadIfNeeded()} method in order to trigger
   * reloading whenever a value is looked up.
   */
  private static class ValueGauge<S, T> implements Gauge<T>
  {

    /**
     * The value extractor.
     */
    private final java.util.function.Function<S, T> valueExtractor;

    /**
     * The backing set since we need access to it to enable reloading when looking values up.
     * <p>
     * Will be set after instantiation.
     */
    private BackUpdatingGaugeSet<S> backingSet;

    /**
     * The current value.
     */
    private volatile T value;

    /**
     * backingSet stays null until Builder.build assigns it.
     */
    private ValueGauge(final java.util.function.Function<S, T> theValueExtractor)
    {
      valueExtractor = theValueExtractor;
    }

    @Override
    public T getValue()
    {
      // Any due reload runs on the calling thread before the value is read.
      backingSet.reloadIfNeeded();
      return value;
    }

    /**
     * Applies the value extractor on the given struct and updates our value accordingly.
     * <p>
     * Not synchronized; calls are expected to come only from
     * {@link BackUpdatingGaugeSet#reloadIfNeeded()}.
     */
    void reloadValue(S backingStruct)
    {
      value = valueExtractor.apply(backingStruct);
    }
  }

  /**
   * The builder configures various metric instances and ensures they're correct.
   */
  public static class Builder<S>
  {

    /**
     * The metrics we will build.
     * <p>
     * These will be passed on to the product of {@link #build()}.
     */
    private Map<String, ValueGauge<S, ?>> backingMetrics;

    /**
     * The reload procedure we will use to re-populate metrics.
     */
    private Supplier<S> reloader;

    /**
     * The timeout before we will try to reload the metrics.
     */
    private long timeoutNs;

    public Builder()
    {
      backingMetrics = new HashMap<>();
    }

    /**
     * Adds a metric to this builder and will throw if a metric with the given name was already added.
     * <p>
     * No validation on the given name is performed.
     *
     * @return `this`
     */
    public <T> Builder<S> addGauge(final String name, final java.util.function.Function<S, T> extractor)
    {
      // A duplicate name throws IllegalStateException, and the existing gauge is kept.
      Preconditions.checkState(!backingMetrics.containsKey(name), "Metric with name <" + name + "> already exists");

      backingMetrics.put(name, new ValueGauge<>(extractor));

      return this;
    }

    /**
     * Sets the timeout for waiting between reloads; defaults to zero if never set.
     *
     * @return `this`
     */
    public Builder<S> setTimeout(final long timeout, final TimeUnit unit)
    {
      // For example, 5 SECONDS is stored as 5,000,000,000.
      timeoutNs = unit.toNanos(timeout);

      return this;
    }

    /**
     * Specifies the procedure to refresh the entire structure that all backing metrics extract from.
     */
    public Builder<S> reloadWith(final Supplier<S> theReloader)
    {
      reloader = theReloader;
      return this;
    }

    /**
     * Creates and returns a new backing gauge set with the given options and makes
     * all included metrics use that set as backing set.
     *
     * @return A new {@link BackUpdatingGaugeSet}.
     */
    public BackUpdatingGaugeSet<S> build()
    {
      // The set holds this builder's map itself rather than a copy.
      final BackUpdatingGaugeSet<S> set = new BackUpdatingGaugeSet<>(backingMetrics,
                                                                     reloader,
                                                                     Clock.defaultClock(),
                                                                     timeoutNs);

      // This must finish before the set is handed out, because getValue dereferences backingSet.
      for (final ValueGauge<S, ?> gauge : set.backingMetrics.values()) {
        gauge.backingSet = set;
      }

      return set;
    }
  }

}
