/*
 * Builds the metrics library's memory gauge set from this JVM's platform memory bean and memory
 * pool beans, adding nothing of its own.
 */
package com.drasator.common.metrics;

import java.lang.management.ManagementFactory;

/**
 * The gauges of the JVM's memory: heap, non-heap and each memory pool (init, used, max, committed and usage), read
 * from the platform beans when a gauge is read.
 */
public class MemoryUsageGaugeSet extends com.codahale.metrics.jvm.MemoryUsageGaugeSet {

	public MemoryUsageGaugeSet() {
		super(ManagementFactory.getMemoryMXBean(), ManagementFactory.getMemoryPoolMXBeans());
	}
}
