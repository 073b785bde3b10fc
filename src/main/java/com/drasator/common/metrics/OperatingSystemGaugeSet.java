/*
 * Exposes operating-system readings from the platform OperatingSystemMXBean as Dropwizard Metrics
 * gauges keyed by short names. Five gauges exist on every JVM, and on Unix-like platforms ten more
 * keys are added from the extended bean.
 */
package com.drasator.common.metrics;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricSet;
import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.HashMap;
import java.util.Map;

public class OperatingSystemGaugeSet implements MetricSet {

	/**
	 * The bean is fetched once per instance, and every gauge reads from it lazily when evaluated.
	 */
	private final OperatingSystemMXBean mxBean = ManagementFactory.getOperatingSystemMXBean();

	@Override
	public Map<String, Metric> getMetrics() {
		// A new map is built on every call, so each caller gets its own map.
		final Map<String, Metric> gauges = new HashMap<>();

		gauges.put("arch", (Gauge<String>) mxBean::getArch);
		gauges.put("processors.available", (Gauge<Integer>) mxBean::getAvailableProcessors);
		gauges.put("name", (Gauge<String>) mxBean::getName);
		gauges.put("system.load.average", (Gauge<Double>) mxBean::getSystemLoadAverage);
		gauges.put("version", (Gauge<String>) mxBean::getVersion);

		// The extended getters exist only on the Unix bean, so they are added only when the cast
		// is possible.
		if (mxBean instanceof UnixOperatingSystemMXBean) {
			UnixOperatingSystemMXBean aBean = (UnixOperatingSystemMXBean) mxBean;

			gauges.put("file-descriptors.open", (Gauge<Long>) aBean::getOpenFileDescriptorCount);
			gauges.put("file-descriptors.max", (Gauge<Long>) aBean::getMaxFileDescriptorCount);
			gauges.put("memory.virtual.committed", (Gauge<Long>) aBean::getCommittedVirtualMemorySize);
			gauges.put("memory.physical.total", (Gauge<Long>) aBean::getTotalPhysicalMemorySize);
			gauges.put("memory.physical.free", (Gauge<Long>) aBean::getFreePhysicalMemorySize);
			gauges.put("memory.swap.free", (Gauge<Long>) aBean::getFreeSwapSpaceSize);
			gauges.put("memory.swap.total", (Gauge<Long>) aBean::getTotalSwapSpaceSize);
			gauges.put("process.cpu.load", (Gauge<Double>) aBean::getProcessCpuLoad);
			gauges.put("process.cpu.time", (Gauge<Long>) aBean::getProcessCpuTime);
			gauges.put("system.cpu.load", (Gauge<Double>) aBean::getSystemCpuLoad);
			// This put uses a key that already exists, so it replaces the earlier entry with the
			// Unix bean's reference.
			gauges.put("system.load.average", (Gauge<Double>) aBean::getSystemLoadAverage);
		}

		return gauges;
	}
}
