/*
 * Turns kernel events into log lines. open reads the settings and builds one log per enabled kind,
 * each pairing its own LogFile with a json flag and a filter: the audit log accepts every event
 * into a size-rotated file, while the slow query log uses the default slow query file name without
 * rotation. For each event, handleEvent writes the formatted entry only if the filter accepts it,
 * while closing on shutdown and flushing at a batch end happen whatever the filter says.
 */
package com.selrobex.drasator.logging;

import com.selrobex.common.base.Durations;
import com.selrobex.drasator.DrasatorConfiguration;
import com.selrobex.drasator.KernelEvent;
import com.selrobex.drasator.KernelEventListener;
import com.selrobex.drasator.KernelEventLogging;
import com.selrobex.drasator.KernelEventType;
import com.selrobex.drasator.QueryInfo;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import shadow.com.google.common.google.common.base.Strings;

/**
 * A log of kernel events in a file of the home, one entry a line with the default fields of
 * {@link KernelEventLogging}, as text or json: the audit log (every event) and the slow query log (the end of each
 * query that ran longer than {@link LogOptions#LOG_SLOW_QUERY_TIMEOUT}). The file is flushed at the end of each batch
 * of events and closed by the last event, the kernel's shutdown.
 */
public final class KernelEventLog implements KernelEventListener {

    private static final ObjectMapper JSON = new ObjectMapper();

    private final LogFile mFile;

    private final boolean mJson;

    private final Predicate<KernelEvent<?>> mFilter;

    KernelEventLog(final LogFile theFile, final boolean theJson, final Predicate<KernelEvent<?>> theFilter) {
        mFile = theFile;
        mJson = theJson;
        mFilter = theFilter;
    }

    /**
     * The event logs the settings turn on, their files in the home.
     */
    public static List<KernelEventLog> open(final Path theHome, final DrasatorConfiguration theConfig) {
        final List<KernelEventLog> aLogs = new ArrayList<>();

        if (theConfig.get(LogOptions.LOG_AUDIT)) {
            aLogs.add(new KernelEventLog(LogFile.open(theHome, theConfig.get(LogOptions.LOG_AUDIT_FILE),
                                                      theConfig.get(LogOptions.LOG_AUDIT_ROTATION_TYPE),
                                                      theConfig.get(LogOptions.LOG_AUDIT_ROTATION_LIMIT),
                                                      theConfig.get(LogOptions.LOG_AUDIT_FLUSH)),
                                         LogFile.isJson(theConfig.get(LogOptions.LOG_AUDIT_TYPE)),
                                         theEvent -> true));
        }

        if (theConfig.get(LogOptions.LOG_SLOW_QUERY)) {
            // Parsed once and captured by the filter lambda, so the threshold stays fixed for the
            // life of this log.
            final long aThreshold = Durations.parse(theConfig.get(LogOptions.LOG_SLOW_QUERY_TIMEOUT));
            aLogs.add(new KernelEventLog(LogFile.open(theHome, LogOptions.DEFAULT_SLOW_QUERY_FILE, theConfig.get(LogOptions.LOG_SLOW_QUERY_FLUSH)),
                                         LogFile.isJson(theConfig.get(LogOptions.LOG_SLOW_QUERY_TYPE)),
                                         theEvent -> isSlowQuery(theEvent, aThreshold)));
        }

        return aLogs;
    }

    /**
     * The end of a query which ran longer than the threshold (milliseconds).
     */
    static boolean isSlowQuery(final KernelEvent<?> theEvent, final long theThreshold) {
        // The comparison is strictly greater: start 1000, end 1600, threshold 500 is slow (600),
        // but an end of 1500 is not (500). A start time of zero or less, another event type, or a
        // value that is not a QueryInfo is never slow.
        return theEvent.getType() == KernelEventType.QueryEnd
               && theEvent.getValue() instanceof QueryInfo aQuery
               && aQuery.getStartTime() > 0
               && aQuery.getEndTime() - aQuery.getStartTime() > theThreshold;
    }

    @Override
    public void handleEvent(final KernelEvent<?> theEvent) {
        if (mFilter.test(theEvent)) {
            mFile.write(format(theEvent));
        }

        // Checked after the write, so the shutdown entry reaches the file before it is closed.
        if (theEvent.getType() == KernelEventType.Shutdown) {
            mFile.close();
        }
        else if (theEvent.isEndOfBatch()) {
            mFile.flush();
        }
    }

    public void flush() {
        mFile.flush();
    }

    /**
     * A json object of the fields, the flags as an array, or the text {@code name=value | ...} of the fields which
     * have a value, on one line.
     */
    String format(final KernelEvent<?> theEvent) {
        if (mJson) {
            // Every default field gets a key, even an empty one; the text form drops empty fields
            // instead.
            final ObjectNode aEntry = JSON.createObjectNode();
            for (KernelEventLogging.Field aField : KernelEventLogging.DEFAULT_FIELDS) {
                if (aField == KernelEventLogging.Field.FLAGS) {
                    // Flags become an array of their enum names instead of one formatted string.
                    final ArrayNode aFlags = aEntry.putArray(name(aField));
                    theEvent.getFlags().forEach(aFlag -> aFlags.add(aFlag.name()));
                }
                else {
                    aEntry.put(name(aField), KernelEventLogging.getFormattedFieldValue(theEvent, aField));
                }
            }
            return aEntry.toString();
        }

        // Each value is cleaned by value, fields left empty are skipped, and the rest are joined
        // as name=value with ' | '; value runs twice for each kept field.
        return KernelEventLogging.DEFAULT_FIELDS.stream()
                                                .filter(aField -> !Strings.isNullOrEmpty(value(theEvent, aField)))
                                                .map(aField -> name(aField) + "=" + value(theEvent, aField))
                                                .collect(Collectors.joining(" | "));
    }

    private static String name(final KernelEventLogging.Field theField) {
        // Locale.ROOT keeps the lower-cased key the same whatever the default locale is.
        return theField.name().toLowerCase(Locale.ROOT);
    }

    private static String value(final KernelEvent<?> theEvent, final KernelEventLogging.Field theField) {
        // Null becomes empty, and \R matches any line break, with \r\n counting as one, so 'a\r\nb
        // ' becomes 'a b' and an entry stays on one line.
        return Strings.nullToEmpty(KernelEventLogging.getFormattedFieldValue(theEvent, theField)).replaceAll("\\R", " ").trim();
    }
}
