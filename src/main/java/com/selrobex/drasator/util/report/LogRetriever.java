/*
 * Collects selected log files under a home directory into a temporary zip for debugging. createZip
 * validates the options first. getFileFilter then turns the chosen log types into one regex
 * alternation over bare file names, and each listed file that matches is written by addLogFile,
 * either whole or as its last N lines. Rotated files match only when INCLUDE_ROTATED_LOGS is set;
 * for log4j rolling appenders their filePattern is converted by convertLog4jPatternToRegex. The
 * nested Options and LogType declare the option keys, their defaults and the log categories.
 */
package com.selrobex.drasator.util.report;

import com.selrobex.common.base.Memory;
import com.selrobex.common.base.Numbers;
import com.selrobex.common.base.Option;
import com.selrobex.common.io.Files2;
import com.selrobex.drasator.logging.LogOptions;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.input.ReversedLinesFileReader;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.FileAppender;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.base.StandardSystemProperty;
import shadow.com.google.common.google.common.collect.Lists;
import shadow.com.google.common.google.common.io.MoreFiles;

/**
 * Creates zipped log files for debugging purposes.
 */
public class LogRetriever {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogRetriever.class);

    private final Path home;
    private final com.selrobex.common.base.Options options;

    public LogRetriever(Path home, com.selrobex.common.base.Options options) {
        this.home = home;
        this.options = options;
    }

    /**
     * Only constrains LINE_COUNT when it is set: it must lie in 1 to 1,000,000, excludes rotated
     * logs, and needs the json audit format when AUDIT is selected; a violation throws
     * IllegalArgumentException before any file is created.
     */
    private void verifyOptions() {
        Integer lineCount = options.get(Options.LINE_COUNT);

        if (lineCount != null) {
            Preconditions.checkArgument(lineCount > 0, "Line count must be positive: %s", lineCount);
            Preconditions.checkArgument(lineCount <= Options.MAX_LINE_COUNT, "Line count must be less then %s", Numbers.readable((long) Options.MAX_LINE_COUNT));
            Preconditions.checkArgument(!options.is(Options.INCLUDE_ROTATED_LOGS), "Rotated logs cannot be returned when line count is specified");

            if (options.get(Options.LOG_TYPES).contains(LogType.AUDIT)) {
                Preconditions.checkArgument("json".equalsIgnoreCase(options.get(LogOptions.LOG_AUDIT_TYPE)), "Line count can only be used when %s is set to json", LogOptions.LOG_AUDIT_TYPE);
            }
        }
    }

    public Path createZip() throws Exception {
        verifyOptions();

        // The zip stays in the temp directory; its path is handed to the caller, who owns the
        // file.
        Path outputPath = Files.createTempFile("drasator-logs", ".zip");

        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(outputPath))) {
            DirectoryStream.Filter<Path> filter = getFileFilter();
            // The filter looks only at the file name, never at the directory the file sits in.
            Files2.listFilesRecursively(home, filter)
                  .forEach(f -> addLogFile(zip, f));
        }

        LOGGER.debug("Written {} bytes to {}", Memory.readable(Files.size(outputPath)), outputPath);
        return outputPath;
    }

    private DirectoryStream.Filter<Path> getFileFilter() {
        List<String> filters = Lists.newArrayList();
        addDrasatorLogs(filters);
        addStarrocksLogs(filters);
        addAuditLogs(filters);
        addGcLogs(filters);

        // Alternatives are joined with | and matches() must cover the whole name, e.g.
        // \Qgc.log\E|gc\.log.+ accepts gc.log and gc.log.3 but not old-gc.log. With no log type
        // selected the pattern is empty and matches no file name.
        Pattern pattern = Pattern.compile(String.join("|", filters));
        LOGGER.debug("Log retrieval pattern {}", pattern);

        return file -> {
            boolean matches = pattern.matcher(file.getFileName().toString()).matches();
            LOGGER.debug("File {} matches pattern: {}", file.getFileName(), matches);
            return matches;
        };
    }

    private void addDrasatorLogs(List<String> filters) {
        if (options.get(Options.LOG_TYPES).contains(LogType.DRASATOR)) {
            // Log4j's active configuration is searched for file appenders, and only files existing
            // right now contribute their bare name, quoted so its dots are literal.
            Map<String, Appender> appenders = LoggerContext.getContext().getConfiguration().getAppenders();
            for (Appender appender : appenders.values()) {
                if (appender instanceof FileAppender) {
                    Path file = Paths.get(((FileAppender) appender).getFileName());

                    if (Files.exists(file)) {
                        filters.add(Pattern.quote(file.getFileName().toString()));

                        if (options.is(Options.INCLUDE_ROTATED_LOGS)) {
                            filters.add(file.getFileName() + ".+");
                        }
                    }
                } else if (appender instanceof RollingFileAppender) {
                    Path file = Paths.get(((RollingFileAppender) appender).getFileName());

                    if (Files.exists(file)) {
                        filters.add(Pattern.quote(file.getFileName().toString()));

                        if (options.is(Options.INCLUDE_ROTATED_LOGS)) {
                            String rollingPattern = ((RollingFileAppender) appender).getFilePattern();
                            // Only the last component of the filePattern is kept, split on / or
                            // the platform separator; when neither occurs, lastIndexOf gives -1
                            // and the whole pattern is used. E.g.
                            // logs/drasator-%d{yyyy-MM-dd}.log.gz keeps
                            // drasator-%d{yyyy-MM-dd}.log.gz.
                            String filePattern = rollingPattern.substring(Math.max(rollingPattern.lastIndexOf('/'),
                                                                                   rollingPattern.lastIndexOf(StandardSystemProperty.FILE_SEPARATOR.value())) + 1);

                            filters.add(convertLog4jPatternToRegex(filePattern));
                        }
                    }
                }
            }

            // Fall back mechanism. Add "drasator.log" and "drasator.*\.log.*" in case
            // when no existing appender log files are found.
            if (filters.isEmpty()) {
                filters.add(Pattern.quote("drasator.log"));

                if (options.is(Options.INCLUDE_ROTATED_LOGS)) {
                    filters.add("stardog.*\\.log.*");
                }
            }
        }
    }

    private void addStarrocksLogs(List<String> filters) {
        if (options.get(Options.LOG_TYPES).contains(LogType.STARROCKS)) {
            // LOG matches only that exact name; its rotated copies are named LOG.old followed by a
            // suffix.
            filters.add(Pattern.quote("starrocks.log"));
            filters.add(Pattern.quote("LOG"));

            if (options.is(Options.INCLUDE_ROTATED_LOGS)) {
                filters.add("starrocks\\.log.+");
                filters.add("LOG\\.old\\..+");
            }
        }
    }

    private void addAuditLogs(List<String> filters) {
        if (options.get(Options.LOG_TYPES).contains(LogType.AUDIT)) {
            String auditLog = options.get(LogOptions.LOG_AUDIT_FILE);
            // The configured audit file name is matched literally, and its rotated forms are any
            // name that continues it.
            filters.add(Pattern.quote(auditLog));

            if (options.is(Options.INCLUDE_ROTATED_LOGS)) {
                filters.add(auditLog + ".+");
            }
        }
    }

    private void addGcLogs(List<String> filters) {
        if (options.get(Options.LOG_TYPES).contains(LogType.GC)) {
            filters.add(Pattern.quote("gc.log"));

            if (options.is(Options.INCLUDE_ROTATED_LOGS)) {
                filters.add("gc\\.log.+");
            }
        }
    }

    /**
     * Add the specified file to the destination dir.
     */
    private void addLogFile(ZipOutputStream theZip, Path sourceFile) {
        // Directories and other non-regular files are skipped before any zip entry is opened.
        if (!Files.isRegularFile(sourceFile)) {
            return;
        }

        Integer lineCount = options.get(Options.LINE_COUNT);

        try {
            // Entry names are relative to home, keeping the layout: home /opt/d and file
            // /opt/d/logs/gc.log give logs/gc.log.
            Path destPath = home.relativize(sourceFile);
            LOGGER.debug("Adding log file {} as {}", sourceFile, destPath);

            ZipEntry aZipEntry = new ZipEntry(destPath.toString());

            theZip.putNextEntry(aZipEntry);
            if (lineCount == null) {
                MoreFiles.asByteSource(sourceFile).copyTo(theZip);
            } else {
                // Left unclosed because closing it would close the zip stream; flushing is enough
                // to push the lines into the current entry.
                PrintStream out = new PrintStream(theZip);
                try (ReversedLinesFileReader reader = ReversedLinesFileReader.builder()
                                                                             .setPath(sourceFile)
                                                                             .setCharset(StandardCharsets.UTF_8)
                                                                             .get()) {
                    // readLines returns up to lineCount lines starting from the end, newest first;
                    // walking the list backwards restores file order. With lineCount 3 and a file
                    // of a,b,c,d,e, lines holds e,d,c and the entry gets c,d,e.
                    List<String> lines = reader.readLines(lineCount);
                    int size = lines.size();
                    ListIterator<String> it = lines.listIterator(size);

                    Stream.generate(it::previous)
                          .limit(size)
                          .forEach(out::println);
                } finally {
                    out.flush();
                }
            }

            theZip.closeEntry();

        } catch (IOException e) {
            // The failure is logged and the remaining files are still processed.
            LOGGER.warn("Cannot retrieve log file " + sourceFile, e);
        }
    }

    /**
     * Character class of regex metacharacters; convertLog4jPatternToRegex prefixes each match with
     * a backslash.
     */
    private static final Pattern SPECIAL_REGEX_CHARS = Pattern.compile("[{}()\\[\\].+*?^$\\\\|]");

    /**
     * Converts Log4j filePattern to a regex for matching log files.
     * <p>
     * All regex special characters are escaped, except for
     * log4j date or number placeholders, that are converted to regexes.
     *
     * @param filePattern log4j filePattern
     * @return a corresponding regex
     */
    public static String convertLog4jPatternToRegex(String filePattern) {
        // The placeholders contain no regex metacharacters, so they survive escaping and can then
        // be swapped for real regexes. For example, "drasator-%d{yyyy-MM-dd}-%i.log.gz" becomes
        // "^drasator-.*-\d+\.log\.gz$".
        String datePlaceholder = "_DATE_";
        String numberPlaceholder = "_NUM_";
        String regex = filePattern;

        /**
         * %d (or %date) has a form
         * %d{SimpleDateFormat format string}
         * Each such placeholder is replaced with .*
         */
        regex = regex
                .replaceAll("%(d|date)\\{.*?\\}", datePlaceholder)
                .replaceAll("%i", numberPlaceholder);

        // Escape all special regex characters
        regex = SPECIAL_REGEX_CHARS.matcher(regex).replaceAll("\\\\$0");
        // Replace the date with .*
        regex = regex.replace(datePlaceholder, ".*");
        // Replace the number with \d+
        regex = regex.replace(numberPlaceholder, "\\d+");

        // Append regex start and end of line characters
        return "^" + regex + "$";
    }

    /**
     * Options for configuring log retrieval.
     */
    public static class Options {
        public static final Option<String> OUTPUT_FILE = Option.create("log.output.file");
        /**
         * AUDIT is not in the default set, so audit logs are collected only when requested.
         */
        public static final Option<Set<LogType>> LOG_TYPES = Option.create("log.types", EnumSet.of(LogType.DRASATOR, LogType.STARROCKS, LogType.GC));
        /**
         * Off by default; verifyOptions rejects it together with LINE_COUNT.
         */
        public static final Option<Boolean> INCLUDE_ROTATED_LOGS = Option.create("log.rotated", false);

        /**
         * Tail size limit.
         */
        public static final Option<Integer> LINE_COUNT = Option.create("log.line.count");
        /**
         * Inclusive upper bound checked by verifyOptions; while LINE_COUNT is unset, whole files
         * are copied.
         */
        public static final int MAX_LINE_COUNT = 1_000_000;
    }

    /**
     * Drasator support types of log files to retrieve.
     */
    public enum LogType {
        /**
         * Each constant switches on one group of name patterns in getFileFilter.
         */
        DRASATOR,
        STARROCKS,
        AUDIT,
        GC
    }
}
