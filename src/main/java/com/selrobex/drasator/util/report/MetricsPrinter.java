/*
 * Prints metrics to a stream, one per line, sorted by name. Nested maps are flattened into dotted
 * names. Each selected regex must fully match at least one non-null metric, or a DrasatorException
 * is thrown. A null or empty pattern list selects every metric.
 */
package com.selrobex.drasator.util.report;

import com.selrobex.common.base.Numbers;
import com.selrobex.drasator.DrasatorException;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.mutable.MutableBoolean;

public class MetricsPrinter {

    public static void printMetrics(PrintStream theOut,
                                    Map<String, Object> theMetrics,
                                    List<String> theSelectedMetricPatterns) throws DrasatorException {
        if (theSelectedMetricPatterns == null) {
            theSelectedMetricPatterns = new ArrayList<>();
        }
        // A new list is built here, so the caller's list is never changed.
        if (theSelectedMetricPatterns.isEmpty()) {
            theSelectedMetricPatterns = new ArrayList<>();
            theSelectedMetricPatterns.add(".*");
        }
        // metrics in sorted order
        TreeMap<String, Object> metricsToPrint = new TreeMap<>();
        for (String metricPattern : theSelectedMetricPatterns) {
            Pattern p = Pattern.compile(metricPattern);
            MutableBoolean patternMatchesAnyMetric = new MutableBoolean(false);
            // The whole metric map is walked once per pattern. A metric matched by several
            // patterns lands once in the TreeMap, because its key is the same.
            theMetrics.forEach((metric, v) -> addMetricsToPrint(metric, v, p, patternMatchesAnyMetric, metricsToPrint));
            if (!patternMatchesAnyMetric.getValue()) {
                // The loop ends before any printing, so a bad pattern means nothing is written at
                // all.
                throw new DrasatorException("Pattern " + metricPattern + " doesn't match any metric. Typo?");
            }
        }
        // Names are left-justified in 25 columns. Longer names push the colon right.
        metricsToPrint.forEach((metric, v) -> theOut.printf("%-25s: %s%n", metric, Numbers.formatIfIntegral(v)));
        theOut.flush();
    }

    private static void addMetricsToPrint(String metric,
                                          Object value,
                                          Pattern metricPattern,
                                          MutableBoolean patternMatchesAnyMetric,
                                          TreeMap<String, Object> metricsToPrint) {
        // Only leaves are tested against the pattern, never the map names. For example, {"db":
        // {"size": 3}} yields "db.size" = 3. Null leaves are skipped and do not count as a match.
        if (value instanceof Map) {
            ((Map) value).forEach((k,v) -> addMetricsToPrint(metric + "." + k, v, metricPattern, patternMatchesAnyMetric, metricsToPrint));
        } else if (value != null && metricPattern.matcher(metric).matches()) {
            metricsToPrint.put(metric, value);
            patternMatchesAnyMetric.setTrue();
        }
    }

}
