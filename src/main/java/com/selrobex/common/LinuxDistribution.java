package com.selrobex.common;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.annotations.VisibleForTesting;
import shadow.com.google.common.google.common.base.Charsets;
import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableList;
import shadow.com.google.common.google.common.collect.ImmutableMap;
import shadow.com.google.common.google.common.io.Files;

/**
 * Information about the Linux distribution we are running on, together with methods to determine it.
 *
 * The determination of the distribution is done by implementations of {@code LinuxDistributionParser}.
 * Each parser contains a matches method which returns true if it can handle the contents of a given file, and a parse method
 * which will get the distribution information from the file.
 *
 * The indicator files are tried in order, starting with {@code /etc/os-release}. The first file for which a parser matches is
 * used to parse the distribution information, which is stored in a new instance of this type. If no parser is found for any of
 * the files, a new instance of this type is returned with just the default values, meaning that the distribution is unknown
 * and no version information is available.
 */
public final class LinuxDistribution {

    private static final Logger logger = LoggerFactory.getLogger(LinuxDistribution.class);

    private Distribution distribution;

    private String versionId;

    private int majorVersion;

    private int minorVersion;

    /**
     * Default state that every parser starts from. majorVersion -1 marks "no version found". Any
     * field that no line matches keeps its value here.
     */
    private LinuxDistribution(){
        this.distribution = Distribution.UNKNOWN;
        this.versionId = "";
        this.majorVersion = -1;
        this.minorVersion = 0;
    }

    /**
     * Testing only
     */
    @VisibleForTesting
    public LinuxDistribution(Distribution distribution, String versionId, int majorversion, int minorVersion){
        this.distribution = distribution;
        this.versionId = versionId;
        this.majorVersion = majorversion;
        this.minorVersion = minorVersion;
    }

    public Distribution getDistribution() {
        return distribution;
    }

    public String getVersionId() {
        return versionId;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    public int getMinorVersion() {
        return minorVersion;
    }

    @Override
    public String toString() {
        // Example: versionId "18.04" parses to major 18 and minor 4, giving "Ubuntu 18.4 (18.04)".
        // The default instance prints "Unknown -1.0 ()".
        return this.distribution.toString() + " " + String.valueOf(this.majorVersion) + "." + String.valueOf(this.minorVersion) + " (" + this.versionId + ")";
    }

    /**
     * Enumeration containing the distributions that we are more interested in.
     */
    public enum Distribution {
        UNKNOWN {
            @Override
            public String toString() {
                return "Unknown";
            }
        },
        UBUNTU {
            @Override
            public String toString() {
                return "Ubuntu";
            }
        },
        CENTOS {
            @Override
            public String toString() {
                return "CentOS";
            }
        },
        RHEL {
            @Override
            public String toString() {
                return "RHEL";
            }
        },
        AMAZON_LINUX {
            @Override
            public String toString() {
                return "Amazon Linux";
            }
        }
    }


    /**
     * Examine the host machine to determine which Linux distribution we are running on.
     * @throws IllegalStateException if the OS is not Linux.
     * @return the determined Linux distribution
     */
    static LinuxDistribution determineDistribution(){
        // Throws IllegalStateException unless os.name contains "linux". Locale.US keeps the
        // lowercasing independent of the default locale.
        Preconditions.checkState(System.getProperty("os.name").toLowerCase(Locale.US).contains("linux"));
        // Order matters because the first file that any parser accepts decides the result.
        // os-release is tried first and /etc/issue last.
        ImmutableList<String> indicatorFiles = ImmutableList.of("/etc/os-release",
                                                                "/etc/lsb-release",
                                                                "/etc/centos-release",
                                                                "/etc/redhat-release",
                                                                "/etc/issue");
        return determineDistribution(indicatorFiles);
    }

    @VisibleForTesting
    static LinuxDistribution determineDistribution(List<String> indicatorFiles){
        // Only used to choose which warning to log when nothing matched.
        List<String> availableFiles = new ArrayList<>();
        for(String filename : indicatorFiles){
            File file = new File(filename);
            if(file.exists() && file.canRead()) {
                availableFiles.add(filename);

                // Every parser is tried against every file, in this order. A file is parsed by the
                // first parser whose matches() returns true.
                ImmutableList<LinuxDistributionParser> parsers = ImmutableList.of(new OsReleaseParser(), new LsbReleaseParser(), new IssueParser());
                for(LinuxDistributionParser parser : parsers){
                    if(parser.matches(file)){
                        try {
                            // An IOException here moves on to the next parser. Unchecked
                            // exceptions, such as NumberFormatException from the version parsing,
                            // are not caught and leave this method.
                            LinuxDistribution result = parser.parse(file);
                            logger.info("Determined Linux distribution from file '" + file.getAbsolutePath() + "': " + result);
                            // The first successful parse wins even if its distribution is UNKNOWN.
                            // For example, an os-release with NAME= but an unlisted ID returns
                            // Unknown, and later files are never read.
                            return result;
                        } catch (IOException e) {
                            // try the next parser
                        }
                    }
                }
            }
        }

        if(availableFiles.isEmpty()){
            logger.warn("Could not determine Linux distribution. No indicator file present and readable. Files tried: " + indicatorFiles.toString());
        } else {
            logger.warn("Could not determine Linux distribution. Could not find suitable parser for any of the available files. Files tried: " + availableFiles.toString());
        }

        // Neither a readable file nor a matching parser was found, so the default values are
        // returned.
        return new LinuxDistribution();
    }

    /**
     * -----------------------------------------------------------------------------------------------------------------------------------------------
     *        Distribution file parsers
     * -----------------------------------------------------------------------------------------------------------------------------------------------
     */

    private interface LinuxDistributionParser {

        String GROUP_VERSION_ID = "versionId";
        String GROUP_MAJOR_VERSION = "majorVersion";
        String GROUP_MINOR_VERSION = "minorVersion";

        /**
         * Examples: "7.9" gives major 7 and minor "9". "8" and "8." give major 8 and an empty
         * minor group. Because major is greedy, "123" puts all the digits in major.
         */
        String VERSION_REGULAR_EXPRESSION = "(?<versionId>(?<majorVersion>\\d+)\\.?(?<minorVersion>\\d*))";

        boolean matches(File file);

        LinuxDistribution parse(File file) throws IOException;

        /**
         * The matcher must already have matched a pattern containing these named groups. A digit
         * run too long for int makes parseInt throw NumberFormatException.
         */
        static void handleVersionMatch(Matcher matcher, LinuxDistribution result){
            result.versionId = matcher.group(GROUP_VERSION_ID);
            result.majorVersion = Integer.parseInt(matcher.group(GROUP_MAJOR_VERSION));

            String minorVersionString = matcher.group(GROUP_MINOR_VERSION);
            // A missing minor part, as in "8", counts as minor 0.
            if(minorVersionString.isEmpty()){
                result.minorVersion = 0;
            } else {
                result.minorVersion = Integer.parseInt(minorVersionString);
            }
        }
    }

    /**
     * Parser for files in the format of '/etc/os-release'
     */
    private static final class OsReleaseParser implements LinuxDistributionParser {

        /**
         * Accepts a file with any line starting with "NAME=". A read failure yields false rather
         * than an exception.
         */
        @Override
        public boolean matches(File file) {
            try {
                List<String> lines = Files.readLines(file, Charsets.UTF_8);
                //Check if any of the lines contains the name of the distribution
                for(String line : lines) {
                    if(line.startsWith("NAME=")){
                        return true;
                    }
                }
                return false;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public LinuxDistribution parse(File file) throws IOException {
            LinuxDistribution result = new LinuxDistribution();

            /**
             * Map containing as key the patterns of the lines that we could find on the file, together with the corresponding actions that we should take
             * when a whole line matches.
             */
            ImmutableMap<String, Consumer<Matcher>> lineHandlers = ImmutableMap.of("ID=ubuntu", matcher -> result.distribution = Distribution.UBUNTU,
                                                                                   "ID=\"centos\"", matcher -> result.distribution = Distribution.CENTOS,
                                                                                   "ID=\"rhel\"", matcher -> result.distribution = Distribution.RHEL,
                                                                                   "ID=\"amzn\"", matcher -> result.distribution = Distribution.AMAZON_LINUX,
                                                                                   "VERSION_ID=\"" + VERSION_REGULAR_EXPRESSION + "\"", matcher -> LinuxDistributionParser.handleVersionMatch(matcher, result));


            List<String> lines = Files.readLines(file, Charsets.UTF_8);
            //Take each line from the files and try to match any of the known lines (or specific variables on those lines) from the map
            for(String line : lines){
                // Each line is tested against every pattern, and the patterns are recompiled for
                // each line. ImmutableMap iterates in insertion order.
                lineHandlers.forEach((pattern, action) -> {
                    Pattern key = Pattern.compile(pattern);
                    Matcher matcher = key.matcher(line);
                    if(matcher.matches()){
                        action.accept(matcher);
                    }
                });
            }

            return result;
        }
    }

    /**
     * Parser for lsb-release style files. It accepts any file with a DISTRIB_ID= line, but only
     * Ubuntu is recognised. Other IDs still return a result with UNKNOWN and whatever version was
     * found. DISTRIB_RELEASE is unquoted, e.g. DISTRIB_RELEASE=20.04 gives major 20, minor 4.
     */
    private static final class LsbReleaseParser implements LinuxDistributionParser {

        @Override
        public boolean matches(File file) {
            try {
                List<String> lines = Files.readLines(file, Charsets.UTF_8);
                for(String line : lines) {
                    if(line.startsWith("DISTRIB_ID=")){
                        return true;
                    }
                }
                return false;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public LinuxDistribution parse(File file) throws IOException {
            LinuxDistribution result = new LinuxDistribution();

            /**
             * Map containing as key the patterns of the lines that we could find on the file, together with the corresponding actions that we should take
             * when a whole line matches.
             */
            ImmutableMap<String, Consumer<Matcher>> lineHandlers = ImmutableMap.of("DISTRIB_ID=Ubuntu", matcher -> result.distribution = Distribution.UBUNTU,
                                                                                   "DISTRIB_RELEASE=" + VERSION_REGULAR_EXPRESSION, matcher -> LinuxDistributionParser.handleVersionMatch(matcher, result));


            List<String> lines = Files.readLines(file, Charsets.UTF_8);
            //Take each line from the files and try to match any of the known lines (or specific variables on those lines) from the map
            for(String line : lines){
                lineHandlers.forEach((pattern, action) -> {
                    Pattern key = Pattern.compile(pattern);
                    Matcher matcher = key.matcher(line);
                    if(matcher.matches()){
                        action.accept(matcher);
                    }
                });
            }

            return result;
        }
    }

    /**
     * Parser for single-line release banners. It is tried against every indicator file, including
     * centos-release and redhat-release.
     */
    private static final class IssueParser implements LinuxDistributionParser {

        @Override
        public boolean matches(File file) {
            try {
                // matches() runs a full parse, so the file is read twice when accepted. Unlike the
                // other parsers, this one is never selected for a file it cannot identify.
                LinuxDistribution result = parse(file);
                return result.distribution != Distribution.UNKNOWN;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public LinuxDistribution parse(File file) throws IOException {
            LinuxDistribution result = new LinuxDistribution();

            // Each pattern must match a whole line ending in a one-word parenthesised name. A name
            // containing spaces does not match. Example: "CentOS release 6.10 (Final)" gives
            // CENTOS with major 6, minor 10. Lines that match no pattern are ignored.
            ImmutableMap<String, Consumer<Matcher>> lineHandlers = ImmutableMap.of("CentOS release " + VERSION_REGULAR_EXPRESSION + " \\(\\w+\\)", matcher -> {
                result.distribution = Distribution.CENTOS;
                LinuxDistributionParser.handleVersionMatch(matcher, result);
            },
                                                                                   "Red Hat Enterprise Linux Server release " + VERSION_REGULAR_EXPRESSION + " \\(\\w+\\)", matcher -> {
                result.distribution = Distribution.RHEL;
                LinuxDistributionParser.handleVersionMatch(matcher, result);
            },
                                                                                   "Red Hat Enterprise Linux release " + VERSION_REGULAR_EXPRESSION + " \\(\\w+\\)", matcher -> {
										result.distribution = Distribution.RHEL;
										LinuxDistributionParser.handleVersionMatch(matcher, result);
                                                                                   });

            //Take each line from the files and try to match any of the known lines (or specific variables on those lines) from the map
            List<String> lines = Files.readLines(file, Charsets.UTF_8);
            for(String line : lines){
                lineHandlers.forEach((pattern, action) -> {
                    Pattern key = Pattern.compile(pattern);
                    Matcher matcher = key.matcher(line);
                    if(matcher.matches()){
                        action.accept(matcher);
                    }
                });
            }
            return result;
        }
    }

}
