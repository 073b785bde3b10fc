/*
 * Wraps one log4j output-stream appender, built in code, for a plain file, a size-rolled file or
 * the console, and exposes write, flush and close on it. Every factory gives its appender a
 * message-only pattern layout and its own NullConfiguration rather than the process's logging
 * configuration. The constructor starts the appender, so a returned LogFile can be written at
 * once; close stops it.
 */
package com.selrobex.drasator.logging;

import java.nio.file.Path;

import org.apache.logging.log4j.core.appender.AbstractOutputStreamAppender;
import org.apache.logging.log4j.core.appender.ConsoleAppender;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.NullConfiguration;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.message.SimpleMessage;

import shadow.com.google.common.google.common.base.Preconditions;

/**
 * A log file of the home (audit, access, slow query log) written by a log4j file appender, one line per entry, or the
 * console for the file {@link LogOptions#CONSOLE_OUTPUT}. A rotated file is rolled over by size to copies named after
 * it with a number ({@code audit.log.1}, ...).
 */
public final class LogFile implements AutoCloseable {

    private final AbstractOutputStreamAppender<?> mAppender;

    private LogFile(final AbstractOutputStreamAppender<?> theAppender) {
        mAppender = theAppender;
        mAppender.start();
    }

    /**
     * Opens a file of the home which is not rotated.
     */
    public static LogFile open(final Path theHome, final String theFile, final boolean theFlush) {
        // Checked before any path is resolved, so the console name never becomes a file in the
        // home.
        if (LogOptions.CONSOLE_OUTPUT.equals(theFile)) {
            return console(theFlush);
        }

        // Path.resolve leaves an absolute name unchanged, while a relative one lands inside the
        // home.
        final Path aFile = theHome.resolve(theFile);
        // The appender is named after the full path; with theFlush true every entry is written
        // through at once, otherwise it waits for flush.
        return new LogFile(FileAppender.newBuilder()
                                       .withFileName(aFile.toString())
                                       .setName(aFile.toString())
                                       .setLayout(layout())
                                       .setImmediateFlush(theFlush)
                                       .setConfiguration(new NullConfiguration())
                                       .build());
    }

    /**
     * Opens a file rotated as the rotation settings say: by size ({@link LogOptions#ROTATION_SIZE}) at the limit, a size
     * such as {@code 10MB}.
     */
    public static LogFile open(final Path theHome, final String theFile, final String theRotationType, final String theRotationLimit, final boolean theFlush) {
        // Console output skips the rotation check below, so its rotation settings are never
        // validated.
        if (LogOptions.CONSOLE_OUTPUT.equals(theFile)) {
            return console(theFlush);
        }
        // Size, in any letter case, is the only type; anything else, null included, throws
        // IllegalArgumentException naming the type.
        Preconditions.checkArgument(LogOptions.ROTATION_SIZE.equalsIgnoreCase(theRotationType), "Unsupported log rotation type: %s", theRotationType);

        final Path aFile = theHome.resolve(theFile);
        // '.%i' is appended to the full path, so rolled copies sit beside the file; the limit
        // string is parsed by SizeBasedTriggeringPolicy.createPolicy.
        return new LogFile(RollingFileAppender.newBuilder()
                                              .withFileName(aFile.toString())
                                              .withFilePattern(aFile + ".%i")
                                              .withPolicy(SizeBasedTriggeringPolicy.createPolicy(theRotationLimit))
                                              .setName(aFile.toString())
                                              .setLayout(layout())
                                              .setImmediateFlush(theFlush)
                                              .setConfiguration(new NullConfiguration())
                                              .build());
    }

    private static LogFile console(final boolean theFlush) {
        return new LogFile(ConsoleAppender.newBuilder()
                                          .setName(LogOptions.CONSOLE_OUTPUT)
                                          .setLayout(layout())
                                          .setImmediateFlush(theFlush)
                                          .setConfiguration(new NullConfiguration())
                                          .build());
    }

    /**
     * Whether a log type setting asks for json entries, else text.
     */
    public static boolean isJson(final String theType) {
        if (LogOptions.LOG_FORMAT_JSON.equalsIgnoreCase(theType)) {
            return true;
        }
        // Text in any letter case gives false; any other value, null included, throws instead of
        // falling back to text.
        Preconditions.checkArgument(LogOptions.LOG_FORMAT_TEXT.equalsIgnoreCase(theType), "Unsupported log type: %s (text or json)", theType);
        return false;
    }

    private static PatternLayout layout() {
        // '%m%n' prints the message and then a line separator, with no timestamp or level.
        return PatternLayout.newBuilder().withPattern("%m%n").build();
    }

    public void write(final String theEntry) {
        // Only the message is set, which is all the layout prints.
        mAppender.append(Log4jLogEvent.newBuilder().setMessage(new SimpleMessage(theEntry)).build());
    }

    public void flush() {
        // Flushes the output manager directly, whatever the immediate-flush setting is.
        mAppender.getManager().flush();
    }

    @Override
    public void close() {
        mAppender.stop();
    }
}
